/*
 * Checks that the script's GameInterface calls, which take UTF-8 byte arrays, start mail and SMS
 * choosers, broadcast a launcher shortcut to the splash screen, and report wifi as 1 or 0. The
 * second test calls the same methods without starting the game and expects nothing to be started
 * or broadcast.
 */
package com.jalvedex.game;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.utils.LangUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameInterfaceTest {
	private final AppLauncher launcher = new AppLauncher();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		launcher.stop();
	}

	private static byte[] b(String s) {
		return LangUtils.utf8_encode(s);
	}

	/** The intent offered by the chooser the game just started, checking the chooser's title. */
	private Intent chosen(String title) {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void scriptSendsMailAndSmsMakesShortcutAndSeesWifi() throws Exception {
		launcher.start();
		// The vector of byte-array addresses is expected as a String array in EXTRA_EMAIL.
		GameInterface.sendEmail(b("Mail"), new Vector<byte[]>(Arrays.asList(b("a@x.example"), b("b@x.example"))),
				b("Hello"), b("Come play"));
		Intent mail = chosen("Mail");
		assertArrayEquals(new String[] {"a@x.example", "b@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come play", mail.getStringExtra(Intent.EXTRA_TEXT));

		GameInterface.sendSMS(b("SMS"), b("5550100"), b("Come too"));
		Intent sms = chosen("SMS");
		assertEquals("smsto:5550100", sms.getDataString());
		assertEquals("Come too", sms.getStringExtra("sms_body"));

		GameInterface.createShortcut(b("My game"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken, because the shortcut broadcast is the newest one sent.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("My game", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getPackageName() + ":drawable/icon", icon.resourceName);

		// With no wifi network it reports 0. After a connected wifi entry is set it reports 1, and
		// 0 again once the entry is removed.
		assertEquals(0, GameInterface.isWifiConnected());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, GameInterface.isWifiConnected());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(0, GameInterface.isWifiConnected());
	}

	@Test
	public void withoutGameScreenNothingIsStarted() {
		// The launcher is never started here, so these calls have no game screen to act through.
		GameInterface.sendEmail(b("Mail"), new Vector<byte[]>(), b("Hello"), b("Come play"));
		GameInterface.sendSMS(b("SMS"), b("5550100"), b("Come too"));
		GameInterface.createShortcut(b("My game"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
	}
}
