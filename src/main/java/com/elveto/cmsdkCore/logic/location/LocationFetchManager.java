/*
 * Keeps one cached best-guess device location, filled on demand from the providers' stored fixes
 * or by updates pushed after register(). getInstance() builds the single instance and takes its
 * context from Configuration.GLOBALCONTEXT, so that must be set before the first call.
 * getLastKnownLocation() and the inner listener share mLastKnownLocation, and both test each
 * candidate with isBetterLocation() so that only a newer or more accurate fix replaces the cached
 * one. register() subscribes one shared listener to the network and GPS providers when permissions
 * allow, and close() unsubscribes it so register() can run again.
 */
package com.elveto.cmsdkCore.logic.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.util.List;

public class LocationFetchManager extends BaseManager {

    /**
     * Two minutes in milliseconds (120000): the minimum time between updates requested in
     * register(), and the age gap beyond which isBetterLocation() decides by time alone.
     */
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    private static final String TAG = "LocationFetchManager";

    /**
     * Lock guarding writes to mLastKnownLocation from getLastKnownLocation() and from the listener
     * callback.
     */
    private final Object objSync = new Object();

    /* Singleton object.
    */
    private volatile static LocationFetchManager mInstance = null;

    /* Cached last known location.
    */
    private Location mLastKnownLocation = null;

    /* Location listener that does the fetching.
    */
    private LocationManagerListener mLocationManagerListener = null;

    /* Returns valid instance of the LocationFetchManager class. Used as singleton.
    */
    public static LocationFetchManager getInstance() {
        if (mInstance == null) {
            synchronized (LocationFetchManager.class) {
                if (mInstance == null) {
                    // The instance is fully initialized before it is published to the volatile
                    // field, so a thread passing the unlocked null check never sees one without a
                    // context.
                    LocationFetchManager instance = new LocationFetchManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private void initialize() {
        Logger.log(TAG, "initialize");

        mContext = Configuration.GLOBALCONTEXT;
    }

    /* Returns last known location. Tries to find it if it's not cached.
    */
    public Location getLastKnownLocation() {
        // Fast path: a cached value is returned without locking, and the field is read only once
        // into a local.
        Location locResult = mLastKnownLocation;
        if (locResult != null) {
            return locResult;
        }

        synchronized (objSync) {
            // Re-checked under the lock so that concurrent first callers query the providers only
            // once. A null result leaves the field null, and the next call queries again.
            if (mLastKnownLocation == null) {
                mLastKnownLocation = findLastKnownLocation();
            }
        }

        // When nothing is found, this only logs whether the device location setting is off, to
        // help explain the null returned.
        if (mLastKnownLocation == null) {
            if (!isLocationEnabled(mContext)) {
                Logger.log(TAG, "getLastKnownLocation: location setting is NOT enabled!");
            }
        }

        return mLastKnownLocation;
    }

    private boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        // From KitKat the single LOCATION_MODE setting is read. If it is absent the mode stays 0,
        // which is LOCATION_MODE_OFF, so the result is false. Older releases instead treat an
        // empty allowed-providers string as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private Location findLastKnownLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked. The raw List is why each entry is cast to String
        // below.
        List provs = lm.getProviders(true);
        Location locResult = null;

        if (provs != null) {
            for (Object prov : provs) {
                // Providers without a stored fix are skipped. The first non-null fix always beats
                // no result, and after that isBetterLocation() picks the winner.
                Location loc = lm.getLastKnownLocation((String) prov);
                if (loc == null) {
                    continue;
                }
                if (isBetterLocation(loc, locResult)) {
                    locResult = loc;
                }
            }
        }

        if (locResult == null) {
            Logger.log(TAG, "findLastKnownLocation: NULL; provs = " + provs);
        } else {
            Logger.log(TAG, "findLastKnownLocation: " +
                            locResult.getLatitude() + ";" +
                            locResult.getLongitude() + ";" +
                            locResult.getProvider() +
                            " from provs=" +
                            provs);
        }

        return locResult;
    }

    public void register() {
        // A non-null listener means updates are already requested, so a second call does not
        // subscribe twice.
        if (mLocationManagerListener != null) {
            Logger.log(TAG, "register: mLocationManagerListener != null");
            return;
        }

        if (!Configuration.isLocationFetchingOn()) {
            // SDK configured to not access location.
            Logger.log(TAG, "register: Configuration.isLocationFetchingOn() = false");
            return;
        }

        boolean nothingRegistered = true;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Network updates need coarse permission (checked through Utils) and a provider that
        // exists and is enabled. Updates arrive at most every two minutes and after 100 m of
        // movement.
        if (Utils.checkCoarseLocationPermission() &&
            lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
        {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManagerListener = new LocationManagerListener();
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                          TWO_MINUTES,
                                          100,  // meters
                                          mLocationManagerListener);
                Logger.log(TAG, "register: network");
                nothingRegistered = false;
            }
        }

        if ((ContextCompat.checkSelfPermission(mContext,
                                               Manifest.permission.ACCESS_FINE_LOCATION)
             == PackageManager.PERMISSION_GRANTED) &&
            lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
        {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS reuses the listener created for the network provider when there is one, so
                // the single removeUpdates call in close() ends both subscriptions.
                if (mLocationManagerListener == null) {
                    mLocationManagerListener = new LocationManagerListener();
                }
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                          TWO_MINUTES,
                                          100,  // meters
                                          mLocationManagerListener);
                Logger.log(TAG, "register: gps");
                nothingRegistered = false;
            }
        }

        // If neither provider was subscribed, the listener stays null, so a later register() tries
        // again instead of returning early.
        if (nothingRegistered) {
            Logger.log(TAG, "register: nothingRegistered! Providers or permissions missing! providers=" + lm.getAllProviders());
        }

        if (!isLocationEnabled(mContext)) {
            Logger.log(TAG, "register: location setting is NOT enabled!");
        }

    }

    public void close() {
        if (mLocationManagerListener != null) {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Clearing the field after removal is what lets register() subscribe again.
            lm.removeUpdates(mLocationManagerListener);
            mLocationManagerListener = null;
        }
    }

    /**
     * Returns whether location should replace prevLocation. When the fixes are more than two
     * minutes apart, age alone decides: a fix three minutes newer wins, and one three minutes
     * older loses. Within that window the smaller accuracy radius wins. Failing that, a newer fix
     * wins if it is no less accurate, or if it comes from the same provider and its radius is at
     * most 200 m larger. Example: a fix newer by 30 s from the same provider, with accuracy 250
     * against 40, gives a delta of 210, so it loses.
     */
    private boolean isBetterLocation(Location location, Location prevLocation) {
        if (prevLocation == null) {
            // A new location is always better than no location.
            return true;
        }

        final long timeDelta = location.getTime() - prevLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - prevLocation.getAccuracy());
        // The float difference is truncated to int, so radii that differ by less than one metre
        // count as equally accurate.
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = isSameProvider(location.getProvider(), prevLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Null-safe provider comparison: two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Receives updates from each provider subscribed in register() and replaces the cached
     * location only with a better fix.
     */
    private class LocationManagerListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }

            // Each fix is compared with the current cache, so a stale or coarser fix from the
            // other provider does not overwrite a better one.
            if (!isBetterLocation(location, mLastKnownLocation)) {
                return;
            }

            synchronized (objSync) {
                mLastKnownLocation = location;
            }

            Logger.log(TAG, "LocationManagerListener: " +
                            location.getLatitude() + ";" +
                            location.getLongitude() + ";" +
                            location.getProvider());
        }

        /**
         * Status and enable/disable events are ignored; provider state is checked only when
         * register() is called.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
