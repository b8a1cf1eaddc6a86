/*
 * Tests URLRequest against the StandInGameServer serving a temp directory that holds a 3-byte file
 * f. request() builds a request whose delegate records in done the status it ended with, using 200
 * for finished; run starts the request and waits until done has an entry for it. The tests check
 * that a GET sends the session key and saves the body to saveFile, that a POST sends a text form
 * or multipart by parameter type, that failures report the HTTP status or STATUS_IO_ERROR, and
 * that a cancelled request calls neither delegate method.
 */
package com.jalvedex.http;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.external.AppLauncher;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import gameserver.StandInGameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class URLRequestTest {
	private static final String GAME = "http://localhost:8080/game/";
	/**
	 * The delegate writes to this map while the wait loop polls it, so a concurrent map keyed by
	 * request is used.
	 */
	private final Map<URLRequest, Integer> done = new ConcurrentHashMap<URLRequest, Integer>();
	private File dir;
	private StandInGameServer server;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("files").toFile();
		Files.write(new File(dir, "f").toPath(), new byte[] {1, 2, 3});
		server = new StandInGameServer(dir);
		server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
	}

	@After
	public void tearDown() {
		server.stop();
		EngineManager.destroy();
	}

	private URLRequest request(String url) throws Exception {
		URLRequest r = new URLRequest(new URL(url), false);
		r.setDelegate(new URLRequest.RequestDelegate() {
			public void requestFailed(URLRequest request, int statusCode) {
				done.put(request, statusCode);
			}

			public void requestFinished(URLRequest request) {
				done.put(request, 200);
			}
		});
		return r;
	}

	/** Starts r and answers 200 when it finished, else the status it failed with. */
	private int run(final URLRequest r) throws Exception {
		r.start(false);
		assertTrue(AppLauncher.waitFor(20000, () -> done.containsKey(r)));
		return done.get(r);
	}

	@Test
	public void getSendsSessionKeyAndSavesBody() throws Exception {
		EngineManager.getGameSession().setSessionKey("k 1");
		URLRequest r = request(GAME + "f");
		// saveFile points into a saved/ directory that does not exist yet, so saving the body must
		// create it.
		r.saveFile = new File(dir, "saved/f");
		assertEquals(200, run(r));
		assertArrayEquals(new byte[] {1, 2, 3}, r.getData());
		assertArrayEquals(r.getData(), Files.readAllBytes(r.saveFile.toPath()));
		// The server logs the session key as sid, with its space kept.
		assertEquals(Arrays.asList("GET /game/f sid=k 1"), server.received());
	}

	@Test
	public void postSendsTextFormOrMultipartWithBytes() throws Exception {
		URLRequest form = request(GAME + "f"), multipart = request(GAME + "f");
		// Text-only parameters go as a form, and "1 &2" arrives whole, so the ampersand was
		// encoded. Adding a byte array makes the second request multipart, which the server logs
		// as <3 bytes>.
		form.addPostParam("a", "1 &2");
		multipart.addPostParam("a", "x");
		multipart.addPostParam("b", new byte[] {1, 2, 3});
		assertEquals(200, run(form));
		assertEquals(200, run(multipart));
		assertEquals(Arrays.asList("POST /game/f a=1 &2", "POST /game/f a=x&b=<3 bytes>"), server.received());
	}

	@Test
	public void failureReportsStatusAndCancelledCallsNobody() throws Exception {
		assertEquals(404, run(request(GAME + "none")));
		// Nothing is expected to listen on port 9, so the connection fails and the status is
		// STATUS_IO_ERROR rather than an HTTP code.
		assertEquals(URLRequest.STATUS_IO_ERROR, run(request("http://localhost:9/")));
		// A raw ServerSocket on a free port lets the test cancel the request after it connects but
		// before any answer is sent.
		try (ServerSocket listener = new ServerSocket(0)) {
			URLRequest cancelled = request("http://localhost:" + listener.getLocalPort() + "/");
			cancelled.start(false);
			Socket s = listener.accept();
			cancelled.cancel();
			s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1\r\n\r\nx".getBytes());
			while (s.getInputStream().read() != -1) {
				// until the request is done with the answer
			}
			// Waits until every WebDispatcher thread is WAITING, so any delegate call for the
			// cancelled request would already have been made before done is checked.
			assertTrue(AppLauncher.waitFor(20000, () -> Thread.getAllStackTraces().keySet().stream()
					.allMatch(t -> !t.getName().startsWith("WebDispatcher") || t.getState() == Thread.State.WAITING)));
			s.close();
			assertFalse(done.containsKey(cancelled));
		}
	}
}
