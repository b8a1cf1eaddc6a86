package com.jalvedex.game.location;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jalvedex.base.EngineManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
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
	private final PPYGameLocationListener listener = new PPYGameLocationListener();
	private final List<Float> heard = new ArrayList<Float>();
	private int resumed;
	private final PPYGameLocationListener.LocationMonitor monitor = new PPYGameLocationListener.LocationMonitor() {
		public void onBestLocation(Location l) {
			heard.add(l.getAccuracy());
		}

		public void resumeMyLocation() {
			resumed++;
		}
	};

	/** A Geocoder that knows one two-line address, and fails north of 80 degrees. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
			if (lat > 80) throw new IOException("service not available");
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "1 Main St");
			a.setAddressLine(1, "Springfield");
			return Collections.singletonList(a);
		}
	}

	@Before
	public void setUp() throws Exception {
		EngineManager.initialize(app);
	}

	@After
	public void tearDown() {
		listener.unregister(monitor);
		EngineManager.destroy();
	}

	private static Location fix(String provider, float accuracy, long ageMs) {
		Location l = new Location(provider);
		l.setTime(System.currentTimeMillis() - ageMs);
		l.setAccuracy(accuracy);
		return l;
	}

	private void send(String provider, float accuracy, long ageMs) {
		lm.simulateLocation(fix(provider, accuracy, ageMs));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void keepsTheBestFixAndStopsAndRestartsUpdates() {
		lm.setProviderEnabled(GPS_PROVIDER, true);
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 10, 10 * 60 * 1000)); // stale
		listener.register(monitor);
		assertEquals(1, resumed);

		send(NETWORK_PROVIDER, 100, 0); // fresh, the best is stale
		send(NETWORK_PROVIDER, 200, 0); // less accurate, the best is fresh
		send(GPS_PROVIDER, 5, 6 * 60 * 1000); // more accurate but stale
		send(GPS_PROVIDER, 20, 1000);
		// the passive provider hands each fix on a second time
		assertEquals(Arrays.asList(10f, 100f, 20f), new ArrayList<Float>(new LinkedHashSet<Float>(heard)));

		listener.pause(monitor);
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		listener.resume(monitor);
		assertEquals(2, resumed);
		send(GPS_PROVIDER, 1, 0);
		assertEquals(1, heard.get(heard.size() - 1), 0);
	}

	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void getAddressJoinsTheAddressLines() {
		Location l = fix(GPS_PROVIDER, 10, 0);
		assertEquals("1 Main St, Springfield", listener.getAddress(l));
		l.setLatitude(85);
		assertEquals("", listener.getAddress(l));
		assertEquals("", listener.getAddress(null));
	}
}
