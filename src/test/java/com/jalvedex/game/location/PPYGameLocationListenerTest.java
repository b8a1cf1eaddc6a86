/*
 * Tests the location listener with the game running. Fixes are injected through
 * ShadowLocationManager, and results are read from the onBestLocation calls the engine recorded.
 * fix() puts the accuracy into the latitude, so the list of latitudes shows which fixes became
 * best. The first test also checks that updates stop when the game screen pauses or finishes and
 * start again on resume, with a resumeMyLocation call each time. The second test uses a shadow
 * Geocoder to check how getAddress joins address lines and what it answers on a failure or a null
 * location.
 */
package com.jalvedex.game.location;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;
import com.jalvedex.game.external.AppLauncher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPYGameLocationListenerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
	private final PPYGameLocationListener listener = PPYGameLocationListener.getInstance();
	private final AppLauncher launcher = new AppLauncher();
	private CanvasActivity game;

	/** A Geocoder that knows one two-line address, and fails north of 80 degrees. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
			// Any latitude above 80 throws, so the test can reach getAddress's failure path with
			// an ordinary Location.
			if (lat > 80) throw new IOException("service not available");
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "1 Main St");
			a.setAddressLine(1, "Springfield");
			return Collections.singletonList(a);
		}
	}

	@After
	public void tearDown() {
		launcher.stop();
	}

	/** A fix whose latitude is its accuracy, so that the script's onBestLocation tells which fix it got. */
	private static Location fix(String provider, float accuracy, long ageMs) {
		Location l = new Location(provider);
		l.setLatitude(accuracy);
		l.setLongitude(13.4);
		l.setTime(System.currentTimeMillis() - ageMs);
		l.setAccuracy(accuracy);
		return l;
	}

	private void send(String provider, float accuracy, long ageMs) {
		lm.simulateLocation(fix(provider, accuracy, ageMs));
		// Idling the main looper delivers the simulated fix to the listener before the next step
		// reads the recorded calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latitudes that reached the script's onBestLocation, each once, in order. */
	private List<Object> latitudes() {
		// A LinkedHashSet keeps first-seen order and drops repeats, so a fix delivered twice is
		// listed once.
		LinkedHashSet<Object> r = new LinkedHashSet<Object>();
		for (GameEngine.Call c : AppLauncher.findAll(game.engine, "call onBestLocation")) r.add(c.args[0]);
		return new ArrayList<Object>(r);
	}

	@Test
	public void keepsTheBestFixAndStopsAndRestartsUpdatesWithTheGameScreen() throws Exception {
		lm.setProviderEnabled(GPS_PROVIDER, true);
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		// This last-known GPS fix is ten minutes old. It is reported first, as latitude 10, but it
		// counts as stale, so any fresh fix replaces it.
		lm.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 10, 10 * 60 * 1000)); // stale
		game = launcher.start();
		listener.register(game);
		// Registering on a started game screen makes exactly one resumeMyLocation call.
		assertEquals(1, AppLauncher.findAll(game.engine, "call resumeMyLocation").size());

		send(NETWORK_PROVIDER, 100, 0); // fresh, the best is stale
		send(NETWORK_PROVIDER, 200, 0); // less accurate, the best is fresh
		send(GPS_PROVIDER, 5, 6 * 60 * 1000); // more accurate but stale
		// A GPS fix one second old with accuracy 20 beats the fresh network fix at 100, so the
		// expected latitudes are 10, 100 and then 20. The fixes at 200 and 5 never become best.
		send(GPS_PROVIDER, 20, 1000);
		// the passive provider hands each fix on a second time
		assertEquals(Arrays.asList(10.0, 100.0, 20.0), latitudes());

		// Pausing must unregister every update listener. Resuming registers again and makes a
		// second resumeMyLocation call.
		launcher.canvas.pause();
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		launcher.canvas.resume();
		assertEquals(2, AppLauncher.findAll(game.engine, "call resumeMyLocation").size());
		send(GPS_PROVIDER, 1, 0);
		// After resume, the newest recorded call is the new best fix: latitude 1.0 from accuracy
		// 1, with the fixed longitude 13.4.
		assertEquals("call onBestLocation(1.0, 13.4)", game.engine.calls.get(game.engine.calls.size() - 1).toString());
		game.finish();
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}

	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void getAddressJoinsTheAddressLines() throws Exception {
		// getAddress is called without starting the game screen, so the engine is initialized on
		// its own.
		EngineManager.initialize(app);
		Location l = fix(GPS_PROVIDER, 10, 0);
		assertEquals("1 Main St, Springfield", listener.getAddress(l));
		l.setLatitude(85);
		// A Geocoder failure and a null location both give the empty string rather than an
		// exception.
		assertEquals("", listener.getAddress(l));
		assertEquals("", listener.getAddress(null));
	}
}
