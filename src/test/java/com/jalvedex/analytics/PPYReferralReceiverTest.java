/*
 * Robolectric test of the install referrer receiver. It broadcasts referrers the way the store
 * does, then checks the reports sent to the game server, the copies kept in shared preferences and
 * in a file, and the parsing helpers. restart clears the receiver's static referrer_string by
 * reflection, so later reads must come from storage. install waits for the receiver's report
 * threads, so the server log is complete before each check.
 */
package com.jalvedex.analytics;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.appflood.AFReferralReceiver;

import java.lang.reflect.Field;

import gameserver.StandInGameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPYReferralReceiverTest {
	private static final String REFERRER = "utm_source=ads&utm_campaign=spring";
	/**
	 * REFERRER with '=' and '&' percent-encoded as %3D and %26; the receiver keeps and reports the
	 * decoded form.
	 */
	private static final String ENCODED = "utm_source%3Dads%26utm_campaign%3Dspring";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(PPYReferralReceiver.KKP_GAME_PREFERENCE, 0);
	private final StandInGameServer server = new StandInGameServer(app.getCacheDir());

	@After
	public void tearDown() throws Exception {
		server.stop();
		restart();
		AFReferralReceiver.lastIntent = null;
	}

	/** Forgets what the receiver holds in memory, as a new process does. */
	private static void restart() throws Exception {
		Field f = PPYReferralReceiver.class.getDeclaredField("referrer_string");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Broadcasts an install referrer as the store does, and waits for its report to end. */
	private void install(String referrer) throws Exception {
		Intent i = new Intent("com.android.vending.INSTALL_REFERRER");
		if (referrer != null) i.putExtra("referrer", referrer);
		app.sendBroadcast(i);
		// idle delivers the broadcast on the main looper. Report threads are found by their class
		// being nested in the receiver, and each is joined for up to 20 seconds.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == PPYReferralReceiver.class) t.join(20000);
	}

	private int reports() {
		return server.received().toString().split("/social/referrer_report").length - 1;
	}

	@Test
	public void referrerIsKeptReportedOnceAndReadBackAfterRestart() throws Exception {
		server.start(StandInGameServer.DEFAULT_HTTP_PORT, StandInGameServer.DEFAULT_POTP_PORT);
		// The first report gets a 500, so the report time stays 0 and the second install reports
		// again. The third install sends nothing, which makes 2 reports in all.
		server.failNext("referrer_report", 1, 500);
		install(ENCODED);
		assertEquals(1, reports());
		assertEquals(0, prefs.getLong(PPYReferralReceiver.KEY_REFERRER_REPORT_TIME, 0));
		install(ENCODED);
		// get(1) is the second request, which carries the decoded referrer as r=.
		assertTrue(server.received().toString(), server.received().get(1).contains("r=" + REFERRER));
		assertTrue(prefs.getLong(PPYReferralReceiver.KEY_REFERRER_REPORT_TIME, 0) > 0);
		install(ENCODED);
		assertEquals(2, reports());
		// The broadcast is also passed on to AFReferralReceiver, with the referrer still encoded.
		assertEquals(ENCODED, AFReferralReceiver.lastIntent.getStringExtra("referrer"));

		restart();
		assertEquals(REFERRER, PPYReferralReceiver.getReferrer(app));
		// The two pairs are utm_source=ads and utm_campaign=spring.
		assertEquals(2, PPYReferralReceiver.getReferrals(app).size());
		assertEquals("ads", PPYReferralReceiver.getReferrerValue(app, "utm_source", "none"));
		assertEquals("none", PPYReferralReceiver.getReferrerValue(app, "utm_term", "none"));
		assertEquals("spring", PPYReferralReceiver.getReferralJSON(app).getString("utm_campaign"));
		// Removing the preference and clearing memory leaves only the file copy for getReferrer to
		// read.
		prefs.edit().remove(PPYReferralReceiver.KEY_REFERRER).commit();
		restart();
		assertEquals(REFERRER, PPYReferralReceiver.getReferrer(app)); // from the file

		// A broadcast with no referrer extra stores "". Because no pairs come back even after
		// restart, the empty value was also saved.
		install(null);
		assertEquals("", PPYReferralReceiver.getReferrer(app));
		assertEquals(0, PPYReferralReceiver.getReferrals(app).size());
		restart();
		assertEquals(0, PPYReferralReceiver.getReferrals(app).size());
		install("utm_source=ads&utm_term=50%25"); // already split: kept as it came
		// "%25" comes back as sent, not decoded to "%".
		assertEquals("50%25", PPYReferralReceiver.getReferrerValue(app, "utm_term", null));
	}
}
