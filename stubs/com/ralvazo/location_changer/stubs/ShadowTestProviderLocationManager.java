/*
 * Stand-in for the device's location service, for Robolectric tests only: a shadow of
 * android.location.LocationManager that adds the test (mock location) provider calls that
 * Robolectric's ShadowLocationManager leaves to an empty system service. It does with them what
 * Android does; everything else is Robolectric's.
 */
package com.ralvazo.location_changer.stubs;

import android.app.AppOpsManager;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {

    // Set from the caller's thread and read from the thread that sends the locations.
    private final Set<String> testProviders = ConcurrentHashMap.newKeySet();

    /** Refused unless the app is allowed as mock location app, as Android decides it. */
    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
            boolean supportsSpeed, boolean supportsBearing, int powerRequirement, int accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        if (app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException("not allowed to perform MOCK_LOCATION");
        }
        setProviderProperties(name, new ProviderProperties(requiresNetwork, requiresSatellite,
                requiresCell, hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing,
                powerRequirement, accuracy));
        testProviders.add(name);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        checkTestProvider(provider);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        checkTestProvider(provider);
        if (!location.isComplete()) {
            throw new IllegalArgumentException("incomplete location object, missing timestamp or accuracy?");
        }
        simulateLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        checkTestProvider(provider);
        // Only forgets the name: the provider stays enabled and keeps its properties and last
        // location, whereas Android ends the mock and restores the real provider.
        testProviders.remove(provider);
    }

    private void checkTestProvider(String provider) {
        if (!testProviders.contains(provider)) {
            throw new IllegalArgumentException("provider \"" + provider + "\" is not a test provider");
        }
    }
}
