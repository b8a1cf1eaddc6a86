/*
 * Keeps a single best location fix and shares it with every registered monitor through one
 * LocationListener instance. register adds a monitor, seeds the best fix from each enabled
 * provider's last known location, and subscribes to every enabled provider with no minimum time or
 * distance; when the last listening monitor is unregistered, all updates are removed. pause keeps
 * a monitor aside so that resume can register it again later. Each incoming fix passes through
 * updateLocation, which compares it with the current best by accuracy and by a five-minute
 * freshness window, and each accepted fix is pushed to every listening monitor. The best fix can
 * also be reverse-geocoded into a comma-separated address.
 */
package com.jalvedex.game.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PPYGameLocationListener implements LocationListener {

    /**
     * With zero minimum time and distance, providers deliver updates as often as they produce them
     * while any monitor is registered.
     */
    public static final long LOCATION_UPDATE_MIN_TIME = 0;
    public static final long LOCATION_UPDATE_MIN_DISTANCE = 0;
    public static final long SLOW_LOCATION_UPDATE_MIN_TIME = 5 * 60 * 1000;
    public static final long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 50;
    /**
     * Five minutes in milliseconds; a fix whose timestamp is further than this behind the current
     * time counts as stale.
     */
    public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 5 * 60 * 1000;
    private static PPYGameLocationListener instance = new PPYGameLocationListener();

    /**
     * Monitors that currently receive fixes.
     */
    private ArrayList<LocationMonitor> listening = new ArrayList<LocationMonitor>(4);
    /**
     * Monitors set aside by pause; a monitor is taken out of this list when register adds it back
     * to listening.
     */
    private ArrayList<LocationMonitor> pause = new ArrayList<LocationMonitor>(4);
    /**
     * Best fix so far; null until the first non-null fix arrives.
     */
    private Location mLastLocation;

    public static PPYGameLocationListener getInstance() {
        return instance;
    }

    public static interface LocationMonitor {
        public void onBestLocation(Location l);

        public void resumeMyLocation();
    }

    /**
     * Null fixes are ignored and the first non-null fix is always taken. Example: with the best
     * fix at 20 m, a new fix 2 minutes old at 10 m replaces it. A new fix at 30 m is rejected
     * while the best fix is 1 minute old, but it replaces the best fix once that is 6 minutes old.
     */
    private void updateLocation(Location location) {
        if (location != null && mLastLocation == null) {
            onBestLocationChanged(location);
        } else if (location != null) {
            long now = new Date().getTime();
            long locationUpdateDelta = now - location.getTime();
            long lastLocationUpdateDelta = now - mLastLocation.getTime();

            boolean locationIsInTimeThreshold = locationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
            boolean lastLocationIsInTimeThreshold = lastLocationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;

            // When neither fix reports accuracy, only the staleness rule can accept the new fix.
            boolean accuracyComparable = location.hasAccuracy() || mLastLocation.hasAccuracy();
            boolean locationIsMostAccurate = false;
            if (accuracyComparable) {
                // A fix that reports accuracy beats one that does not; when both accuracies are
                // equal, the new fix wins.
                if (location.hasAccuracy() && !mLastLocation.hasAccuracy()) {
                    locationIsMostAccurate = true;
                } else if (!location.hasAccuracy() && mLastLocation.hasAccuracy()) {
                    locationIsMostAccurate = false;
                } else {
                    locationIsMostAccurate = location.getAccuracy() <= mLastLocation.getAccuracy();
                }
            }

            // take a more accurate fresh fix, or any fresh fix once the last one has gone stale
            if (accuracyComparable && locationIsMostAccurate && locationIsInTimeThreshold) {
                onBestLocationChanged(location);
            } else if (locationIsInTimeThreshold && !lastLocationIsInTimeThreshold) {
                onBestLocationChanged(location);
            }
        }
    }

    /**
     * Does nothing for a monitor that is already listening; otherwise moves it out of pause.
     */
    public synchronized void register(LocationMonitor controller) {
        if (listening.indexOf(controller) == -1) {
            if (pause.indexOf(controller) != -1) {
                pause.remove(controller);
            }
            listening.add(controller);
            LocationManager lm = (LocationManager) EngineManager.getApplicationContext().getSystemService(
                    Context.LOCATION_SERVICE);
            // The monitor is already in listening at this point, so seeding from the last known
            // locations below can call onBestLocation on it right away.
            controller.resumeMyLocation();
            // getProviders(true) lists only enabled providers; updates are requested for each one,
            // even when the recheck fails.
            List<String> providers = lm.getProviders(true);

            for (int i = 0; i < providers.size(); i++) {
                String providerName = providers.get(i);
                if (lm.isProviderEnabled(providerName)) {
                    updateLocation(lm.getLastKnownLocation(providerName));
                }
                lm.requestLocationUpdates(providerName, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
            }
        }
    }

    /**
     * Only a paused monitor is registered again.
     */
    public void resume(LocationMonitor controller) {
        if (pause.indexOf(controller) != -1) {
            register(controller);
        }
    }

    /**
     * Records the monitor as paused only if it was listening and not already paused; it is
     * unregistered either way.
     */
    public void pause(LocationMonitor controller) {
        if (listening.indexOf(controller) != -1 && pause.indexOf(controller) == -1) {
            pause.add(controller);
        }
        unregister(controller);
    }

    /**
     * Updates stop only when no monitor is listening; exceptions from the location service are
     * swallowed.
     */
    public synchronized void unregister(LocationMonitor controller) {
        listening.remove(controller);
        try {
            if (listening.isEmpty()) {
                LocationManager lm = (LocationManager) EngineManager.getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);
                lm.removeUpdates(this);
            }
        } catch (Exception e) {
        }
    }

    public @CheckForNull
    Location getPosition() {
        return mLastLocation;
    }

    public String getCurrentAddress() {
        return getAddress(mLastLocation);
    }

    /**
     * Joins the address lines of the first geocoder result with ", ". It returns "" for a null
     * location, for no result, or when the geocoder fails.
     */
    public String getAddress(Location location) {
        String add = "";

        if (location != null) {
            Geocoder geoCoder = new Geocoder(EngineManager.getApplicationContext(), Locale.getDefault());

            try {
                List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    // getMaxAddressLineIndex() is the last index, not the count
                    int len = addresses.get(0).getMaxAddressLineIndex() + 1;
                    for (int i = 0; i < len; i++) {
                        add += addresses.get(0).getAddressLine(i);
                        if (i != len - 1)
                            add += ", ";
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed in getAddress");
            }
        }
        LogUtils.i("Map view get addess:%s", add);
        return add;
    }

    /**
     * The new fix is stored before the monitors are notified, so a monitor that calls getPosition
     * during onBestLocation sees it.
     */
    private void onBestLocationChanged(Location location) {
        if (location != null) {
            mLastLocation = location;
            for (int i = 0; i < listening.size(); i++) {
                listening.get(i).onBestLocation(location);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix from a provider goes through the same acceptance rules as the seeded fixes.
        updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogUtils.w("location provider disabled %s", provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
