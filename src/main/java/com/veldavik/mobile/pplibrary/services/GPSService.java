/*
 * Keeps the most recent location fix in a static volatile field that any thread can read through
 * the static getters. onStartCommand checks the location permission, seeds that field from the
 * newer of the GPS and network providers' last known fixes, and then registers this service for
 * updates from each provider on the main looper. onLocationChanged overwrites the field and, when
 * keepRunning is false, posts GPSServiceStopRunnable to the main thread. onDestroy unregisters the
 * listener again.
 */
package com.veldavik.mobile.pplibrary.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Permissions;

/**
 * Tracks the user's position through LocationManager and keeps the latest fix for the static
 * getters. Started with keepRunning false, it stops itself after the first fix.
 */
public class GPSService extends Service implements LocationListener {

    private static final String TAG = "GPSService";
    /**
     * Each provider is asked for updates at most every 10 s and only after a move of at least 10
     * m.
     */
    private static final long MIN_UPDATE_TIME_MS = 10 * 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 10;

    /**
     * Volatile, so a getter on another thread sees the latest assignment; each getter copies it to
     * a local once, so its null check and its reads use the same object.
     */
    private static volatile Location userLocation = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private boolean keepRunning = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // When the extras lack the key it means continuous mode; a null intent or one without
            // extras keeps whatever the field already holds.
            keepRunning = intent.getExtras().getBoolean("keepRunning", true);
        }

        // Either permission is enough; only when both are missing does the service stop before
        // touching LocationManager.
        if (!Permissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !Permissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            PLog.i(TAG, "No location permission, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Clears earlier registrations, so a repeated start command begins again from a clean set.
        locationManager.removeUpdates(this);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device lacks are skipped; with neither present no updates arrive and
            // the field stays as it was.
            if (locationManager.getAllProviders().contains(provider)) {
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                // Only a newer fix replaces the stored one: a GPS fix with time 1000 followed by a
                // network fix with time 900 keeps the GPS fix.
                if (lastKnown != null && (userLocation == null || lastKnown.getTime() > userLocation.getTime())) {
                    userLocation = lastKnown;
                }
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, this, Looper.getMainLooper());
            }
        }
        // Sticky only in continuous mode, so a one-shot request is not restarted by the system
        // once it has been killed.
        return keepRunning ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        userLocation = location;
        PLog.i(TAG, "location => " + location.getLatitude() + "," + location.getLongitude());
        if (!keepRunning) {
            // The fix is stored before the stop is posted, and in one-shot mode every fix that
            // arrives posts another stop.
            handler.post(GPSServiceStopRunnable.create(this));
        }
    }

    @Override
    public void onDestroy() {
        // Null when onStartCommand returned early for lack of permission, or never ran.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * The latest fix, or null before the first one.
     */
    public static LatLng getUserLocation() {
        Location location = userLocation;
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * "" before the first fix.
     */
    public static String getUserLatitude() {
        Location location = userLocation;
        return location == null ? "" : String.valueOf(location.getLatitude());
    }

    public static String getUserLongitude() {
        Location location = userLocation;
        return location == null ? "" : String.valueOf(location.getLongitude());
    }
}
