/*
 * Tests the POTP connection of PapayaThreadManager against the StandInGameServer. Handlers are
 * registered per command number and a delegate counts connects and losses. The test takes the
 * channel through a send, dispatch to handlers, unregistering, a reconnect after the server drops
 * the connection, and close. await polls every 20 ms and fails after 20 seconds, and tearDown
 * closes the manager and stops the server even when a step fails.
 */
package com.jalvedex.potp;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import gameserver.StandInGameServer;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PapayaThreadManagerTest {
	private final StandInGameServer server = new StandInGameServer(new File("."));
	private final PapayaThreadManager potp = new PapayaThreadManager();
	/**
	 * A Vector, so the handlers' adds and the test's reads are synchronized.
	 */
	private final List<Object> got = new Vector<Object>();
	private final AtomicInteger up = new AtomicInteger(), lost = new AtomicInteger();
	private final PapayaThreadManager.PotpConnectionDelegate delegate = new PapayaThreadManager.PotpConnectionDelegate() {
		public void onConnectionLost() {
			lost.incrementAndGet();
		}

		public void onConnectionEstablished() {
			up.incrementAndGet();
		}
	};

	@After
	public void tearDown() {
		potp.close();
		server.stop();
	}

	private static void await(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Vector<Object> msg(Object... items) {
		return new Vector<Object>(Arrays.asList(items));
	}

	@Test
	public void channelSendsDispatchesReconnectsAndCloses() throws Exception {
		server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
		PapayaThreadManager.CmdHandler seven = m -> got.add(m);
		potp.registerCmds(seven, 7);
		potp.registerCmds(m -> got.add("eight"), 8);
		potp.addConnectionDelegate(delegate);
		potp.start("localhost", StandInGameServer.DEFAULT_POTP_PORT);
		await(() -> up.get() == 1);
		// The server logs each POTP message as its command followed by the whole message, so
		// command 22 with "hi" and 300 shows as [22, hi, 300].
		potp.send(22, "hi", 300);
		await(() -> server.received().contains("POTP 22 [22, hi, 300]"));
		server.send(msg(7, "x"));
		await(() -> got.size() == 1);
		assertEquals(msg(7, "x"), got.get(0));
		// After unregistering, the message for 7 reaches no handler, so the second entry in got
		// must come from the handler for 8.
		potp.unregisterCmd(seven, 7);
		server.send(msg(7, "y"));
		server.send(msg(8));
		await(() -> got.size() == 2);
		assertEquals("eight", got.get(1));
		// A drop from the server side must be reported as one loss, followed by a reconnect
		// without any call from the test, which brings up to 2.
		server.closeConnections();
		await(() -> lost.get() == 1 && up.get() == 2);
		potp.close();
		// close must leave no open connection on the server and no PapayaThread alive.
		await(() -> server.connectionCount() == 0
				&& !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof PapayaThread));
	}
}
