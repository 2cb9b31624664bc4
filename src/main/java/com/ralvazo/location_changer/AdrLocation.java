/*
 * Registers network, GPS and "fused" test providers with a LocationManager and keeps pushing one
 * stored coordinate to all three from a background looper thread. Callers set the manager and an
 * Activity context, call start() to check permissions and add the providers, then call
 * setLocation(), which stores the coordinate and starts or restarts the repeating runnable;
 * setIntervalUpdateMs() changes its period. m_lat, m_lng and the interval are shared with the
 * worker thread under the instance lock. stop() ends the loop, removes the providers, asks each
 * real provider for one fix and clears the ready flag.
 */
package com.ralvazo.location_changer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class AdrLocation {

    private LocationManager m_locMgr;
    private Context m_context;
    /**
     * Set by start() only when all three providers were added; setLocation() refuses while false,
     * and stop() clears it.
     */
    private boolean m_bIsReady;
    /**
     * Created together with m_handlerThread by the first setLocation() after construction or
     * stop(), and nulled by stop().
     */
    private Handler m_handler;
    private HandlerThread m_handlerThread;
    private double m_lat;
    private double m_lng;

    private static final int REQUEST_LOCATION_PERMISSION = 100;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1000;
    /**
     * Static, so one period in milliseconds is shared by every instance; defaults to one push per
     * second.
     */
    private static int  m_intervalUpdateMS = 1000;

    public AdrLocation() {
        m_bIsReady = false;
        m_lat = 0;
        m_lng = 0;
    }

    public void setLocationManger(LocationManager locMgr) {
        m_locMgr = locMgr;
    }

    public void setContext(Context context) {
        m_context = context;
    }

    /**
     * If no handler exists yet, the value is only stored and takes effect once setLocation()
     * starts the loop. Otherwise the pending run is dropped and one is posted now, so the next
     * push happens at once and later ones use the new period.
     */
    public void setIntervalUpdateMs(int intervalUpdateMs) {
        Log.d("LOCATION", "Set Interval time: " + String.valueOf(intervalUpdateMs));
        synchronized(this) {
            m_intervalUpdateMS = intervalUpdateMs;
        }
        if(m_handler != null) {
            m_handler.removeCallbacks(updateLocationRunnable);
            m_handler.post(updateLocationRunnable);
        }
    }

    /**
     * m_context must be an Activity because of the cast, and the manager must be set first. The
     * permission request answers asynchronously, so a false return here means start() must be
     * called again after the user grants it.
     */
    public boolean start() {
        if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)m_context,
                    new String[]{                    Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, }, LOCATION_PERMISSION_REQUEST_CODE);
            return false;
        }

        // All three adds run before any result is combined, so a failure in one still leaves the
        // others registered.
        boolean networkAdded = addTestProviderNetwork();
        boolean gpsAdded = addTestProviderGPS();
        boolean fusedAdded = addTestProviderFused();

        m_bIsReady = true;
        // The &= chain makes readiness true only if every add succeeded; for example, network and
        // fused succeeding with GPS failing gives false.
        m_bIsReady &= networkAdded;
        m_bIsReady &= gpsAdded;
        m_bIsReady &= fusedAdded;

        return m_bIsReady;
    }

    /**
     * pos needs at least two slots: [0] gets latitude and [1] longitude of the passive provider's
     * last fix. Returns false when permission is missing or no fix is known, leaving pos
     * untouched.
     */
    public boolean getCurrentLocation(double pos[]){
        if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity)m_context,
                    new String[]{                    Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, }, LOCATION_PERMISSION_REQUEST_CODE);
            return false;
        }

        Location location = m_locMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if(location != null) {
            pos[0] = location.getLatitude();
            pos[1] = location.getLongitude();
            return true;
        }
        return false;
    }

    /**
     * Each run copies the shared values under the lock, pushes them to all three providers, then
     * reposts itself after the interval, forming a loop on the worker thread that lasts until its
     * callbacks are removed.
     */
    private final Runnable updateLocationRunnable = new Runnable() {
        @Override
        public void run() {
            double lat, lng;
            int intervalUpdateMs;
            // stop() may null the field while this runs on the worker thread.
            Handler handler = m_handler;

            synchronized(AdrLocation.this) {
                lat = m_lat;
                lng = m_lng;
                intervalUpdateMs = m_intervalUpdateMS;
            }
            Log.d("LOCATION", "***************SET LOCATION**************" + String.valueOf(lat) + " " + String.valueOf(lng));
            setLocationNetwork(lat, lng);
            setLocationGPS(lat, lng);
            setLocationFused(lat, lng);
            // A null handler means stop() ran first, so the loop ends instead of rescheduling.
            if(handler != null)
                handler.postDelayed(updateLocationRunnable, intervalUpdateMs);
        }
    };

    /**
     * The coordinate is written under the lock so the worker never reads a latitude from one call
     * paired with a longitude from another.
     */
    public boolean setLocation(double lat, double lng) {
        if(m_bIsReady == false)
            return false;

        synchronized(this) {
            m_lat = lat;
            m_lng = lng;
        }

        // The post here is cancelled by the removeCallbacks below and posted again, so the first
        // call still leaves one pending run.
        if(m_handler == null){
            m_handlerThread = new HandlerThread("LocationUpdaterThread");
            m_handlerThread.start();
            m_handler = new Handler(m_handlerThread.getLooper());
            m_handler.post(updateLocationRunnable);
        }
        // Removing before posting keeps a single chain; without it each call would start another
        // self-reposting loop.
        m_handler.removeCallbacks(updateLocationRunnable);
        m_handler.post(updateLocationRunnable);
        return true;
    }

    public void stop() {

        if(m_handler != null) {
            // quitSafely lets messages already due finish, while removeCallbacks drops the delayed
            // repost.
            m_handlerThread.quitSafely();
            m_handler.removeCallbacks(updateLocationRunnable);
            m_handler = null;
            m_handlerThread = null;
        }
        removeTestProvider(LocationManager.NETWORK_PROVIDER);
        removeTestProvider(LocationManager.GPS_PROVIDER);
        removeTestProvider("fused");

        // The listener unregisters itself from the manager after the first fix it receives.
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                // Remove the location updates listener
                m_locMgr.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, android.os.Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };


        if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)m_context,
                    new String[]{                    Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, }, LOCATION_PERMISSION_REQUEST_CODE);
        }else{
            // With the test providers gone, each real provider is asked for one fix; the null
            // looper delivers callbacks on the calling thread's looper.
            m_locMgr.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            m_locMgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            m_locMgr.requestSingleUpdate("fused", locationListener, null);
        }

        m_bIsReady = false;
    }

    public boolean isReady() {
        return m_bIsReady;
    }

    /**
     * Declares a provider needing no network, satellite or cell, with no cost and no altitude, but
     * with speed and bearing, then toggles it disabled and enabled and marks it available now.
     * Only SecurityException is caught and turned into false; other exceptions propagate out of
     * start().
     */
    @SuppressLint("WrongConstant")
    private boolean addTestProviderNetwork() {
        try{
            m_locMgr.addTestProvider(LocationManager.NETWORK_PROVIDER, false, false, false, false, false, true, true, 1, 2);
            m_locMgr.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            m_locMgr.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            m_locMgr.setTestProviderStatus(LocationManager.NETWORK_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            return true;
        }catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Same registration steps as the network provider, for the GPS provider name.
     */
    @SuppressLint("WrongConstant")
    private boolean addTestProviderGPS() {
        try{
            m_locMgr.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, false, true, true, 1, 2);
            m_locMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
            m_locMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            m_locMgr.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        }catch (SecurityException e) {
            return false;
        }
        return  true;
    }

    /**
     * Same registration steps again, for the provider named "fused".
     */
    @SuppressLint("WrongConstant")
    private boolean addTestProviderFused() {
        try{
            m_locMgr.addTestProvider("fused", false, false, false, false, false, true, true, 1, 2);
            m_locMgr.setTestProviderEnabled("fused", false);
            m_locMgr.setTestProviderEnabled("fused", true);
            m_locMgr.setTestProviderStatus("fused", LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        }catch (SecurityException e) {
            return false;
        }
        return  true;
    }

    /**
     * Removal happens only when the manager reports the provider; an IllegalArgumentException is
     * logged when it has a message, so stop() carries on with the remaining names.
     */
    private void removeTestProvider(String provider) {
        try {
            if (m_locMgr.getProvider(provider) != null) {
                m_locMgr.removeTestProvider(provider);
            }
        } catch (IllegalArgumentException e) {
            if(e.getMessage() != null)
                Log.e("LOCATION", e.getMessage());
        }
    }

    /**
     * Each push builds a fresh Location. Errors here are logged, while the GPS and fused pushes
     * swallow theirs, so one failing provider never stops the others or the loop.
     */
    private void setLocationNetwork(double lat, double lng) {
        try {
            m_locMgr.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, getLocation(LocationManager.NETWORK_PROVIDER, lat, lng, 0));
        }catch(Exception e) {
            if(e.getMessage() != null)
                Log.e("LOCATION", e.getMessage());
        }
    }

    private void setLocationGPS(double lat, double lng) {
        try {
            m_locMgr.setTestProviderLocation(LocationManager.GPS_PROVIDER, getLocation(LocationManager.GPS_PROVIDER, lat, lng, 0));
        }catch(Exception ignored) {}
    }

    private void setLocationFused(double lat, double lng) {
        try {
            m_locMgr.setTestProviderLocation("fused", getLocation("fused", lat, lng, 0));
        }catch(Exception ignored) {}
    }

    /**
     * Builds a fix with fixed altitude 3, accuracy 3, speed 0.01 and bearing 1; time is the wall
     * clock plus the offset, which every caller passes as 0. Time, accuracy and elapsed realtime
     * are set so the fix counts as complete, which setTestProviderLocation requires.
     */
    @SuppressLint("NewApi")
    private Location getLocation(String provider, double lat, double lng, int time_offset) {
        Location newLocation = new Location(provider);
        newLocation.setLatitude(lat);
        newLocation.setLongitude(lng);
        newLocation.setAltitude(3);
        newLocation.setTime(System.currentTimeMillis() + time_offset);
        newLocation.setSpeed((float) 0.01); //meter/sec
        newLocation.setBearing(1);
        newLocation.setAccuracy(3);
        // These accuracy setters exist only from API 26, so older devices get the fix without
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newLocation.setBearingAccuracyDegrees((float) 0.1);
            newLocation.setVerticalAccuracyMeters((float) 0.1);
            newLocation.setSpeedAccuracyMetersPerSecond((float) 0.01);
        }
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return newLocation;
    }
}
