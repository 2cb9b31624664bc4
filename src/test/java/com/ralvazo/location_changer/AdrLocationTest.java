/*
 * Robolectric tests that check, through a real activity and its LocationManager, how AdrLocation
 * starts, sends mock points, repeats them, reads them back and stops. setUp gives each test a
 * fresh AdrLocation wired to the activity and the location service, and tearDown stops it so its
 * worker thread ends. The worker thread, named LocationUpdaterThread, only runs when a test idles
 * its looper, so every send is forced at a known clock time. Each test grants the permissions and
 * the mock-location mode it needs before calling start().
 */
package com.ralvazo.location_changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdrLocationTest {

    /**
     * The three provider names AdrLocation is expected to feed; assertSentEverywhere and the stop
     * test loop over all of them.
     */
    private static final String[] PROVIDERS = {"gps", "network", "fused"};

    private Activity activity;
    private LocationManager locationManager;
    private AdrLocation adrLocation;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can request
        // permissions and hand out system services.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        adrLocation = new AdrLocation();
        adrLocation.setContext(activity);
        // Both setters run before any test call, so start() and setLocation() always have a
        // context and a location service.
        adrLocation.setLocationManger(locationManager);
    }

    @After
    public void tearDown() {
        // Quits the worker thread that setLocation starts.
        adrLocation.stop();
    }

    /** What a user does: grants location, and allows or refuses this app as mock location app. */
    private void grantLocation(int mockLocationMode) {
        // Grants both permissions that start() requests, so only the mock-location mode decides
        // the outcome.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow LocationManager reads this app-op in addTestProvider and throws
        // SecurityException unless it is MODE_ALLOWED, which is how MODE_ERRORED makes start()
        // fail.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), activity.getPackageName(), mockLocationMode);
    }

    /** Lets the worker thread run what is due at the current clock time. */
    private static void idleWorker() {
        // Robolectric keeps background loopers paused, so queued sends run only here; the name
        // filter leaves other loopers alone and the isAlive check skips threads that stop() has
        // already ended.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("LocationUpdaterThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Moves the clock on and lets the worker thread catch up. */
    private static void advanceClockMs(long ms) {
        // idleFor moves the shared clock forward, so the worker then finds the messages that have
        // just become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idleWorker();
    }

    private void assertSentEverywhere(double lat, double lng) {
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            // A delta of 0 demands the exact coordinates, and the provider name in the message
            // shows which provider failed.
            assertEquals(provider, lat, location.getLatitude(), 0);
            assertEquals(provider, lng, location.getLongitude(), 0);
        }
    }

    private long lastGpsFixMs() {
        // Converts the fix's elapsed-realtime nanoseconds to milliseconds, so the result can be
        // compared with advanceClockMs steps.
        return locationManager.getLastKnownLocation("gps").getElapsedRealtimeNanos() / 1_000_000;
    }

    @Test
    public void startWithoutPermissionAsksForItAndStaysNotReady() {
        // Without permissions, start() returns false and is expected to have asked for both
        // permissions with request code 1000.
        assertFalse(adrLocation.start());
        assertFalse(adrLocation.isReady());
        assertFalse(adrLocation.setLocation(48.85, 2.35));

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void startEnablesTheThreeTestProviders() {
        grantLocation(AppOpsManager.MODE_ALLOWED);

        assertTrue(adrLocation.start());
        assertTrue(adrLocation.isReady());
        for (String provider : PROVIDERS) {
            assertTrue(provider, locationManager.isProviderEnabled(provider));
        }
    }

    @Test
    public void startIsNotReadyWhenMockLocationIsRefused() {
        grantLocation(AppOpsManager.MODE_ERRORED);

        assertFalse(adrLocation.start());
        assertFalse(adrLocation.isReady());
    }

    @Test
    public void setLocationSendsEachPointToTheThreeProviders() {
        grantLocation(AppOpsManager.MODE_ALLOWED);
        // Before start(), setLocation is refused even though permission and mock mode are granted.
        assertFalse(adrLocation.setLocation(1, 1));
        adrLocation.start();

        assertTrue(adrLocation.setLocation(48.85, 2.35));
        // The point reaches the providers only once the worker has run.
        idleWorker();
        assertSentEverywhere(48.85, 2.35);

        assertTrue(adrLocation.setLocation(-33.86, 151.21));
        idleWorker();
        assertSentEverywhere(-33.86, 151.21);
    }

    @Test
    public void theLastPointIsSentAgainEveryInterval() {
        grantLocation(AppOpsManager.MODE_ALLOWED);
        adrLocation.start();
        adrLocation.setLocation(48.85, 2.35);
        idleWorker();
        long firstFix = lastGpsFixMs();

        // At 999 ms nothing is resent; at 1000 ms the gps fix is stamped firstFix + 1000, so the
        // default interval is 1000 ms.
        advanceClockMs(999);
        assertEquals(firstFix, lastGpsFixMs());
        advanceClockMs(1);
        assertEquals(firstFix + 1000, lastGpsFixMs());

        adrLocation.setIntervalUpdateMs(300);
        // Lets the worker take the new 300 ms interval before the clock moves, so the next resend
        // lands at firstFix + 1000 + 300 = 1300.
        idleWorker();
        advanceClockMs(300);
        assertEquals(firstFix + 1300, lastGpsFixMs());
        assertSentEverywhere(48.85, 2.35);
    }

    @Test
    public void getCurrentLocationReadsTheLastFix() {
        grantLocation(AppOpsManager.MODE_ALLOWED);
        adrLocation.start();
        double[] pos = {7, 7};
        // With no fix yet, the call returns false and leaves the array's 7, 7 untouched.
        assertFalse(adrLocation.getCurrentLocation(pos));
        assertArrayEquals(new double[] {7, 7}, pos, 0);

        adrLocation.setLocation(48.85, 2.35);
        idleWorker();
        assertTrue(adrLocation.getCurrentLocation(pos));
        assertArrayEquals(new double[] {48.85, 2.35}, pos, 0);
    }

    @Test
    public void stopRemovesTheTestProvidersAndAsksTheRealOnesForOneFix() {
        grantLocation(AppOpsManager.MODE_ALLOWED);
        adrLocation.start();
        adrLocation.setLocation(48.85, 2.35);

        adrLocation.stop();

        assertFalse(adrLocation.isReady());
        assertFalse(adrLocation.setLocation(1, 1));
        for (String provider : PROVIDERS) {
            // Once a test provider is removed, setTestProviderEnabled throws
            // IllegalArgumentException for that name.
            assertThrows(provider, IllegalArgumentException.class,
                    () -> locationManager.setTestProviderEnabled(provider, true));
            // After stop, each real provider has exactly one legacy location request, the single
            // fix asked for.
            assertEquals(provider, 1, shadowOf(locationManager).getLegacyLocationRequests(provider).size());
        }
    }

    @Test
    public void stopWhileTheWorkerIsSendingLetsItEndWithoutACrash() throws Exception {
        grantLocation(AppOpsManager.MODE_ALLOWED);
        adrLocation.start();
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Holds the worker inside its run, after the fused send, until stop() has returned.
        locationManager.requestLocationUpdates("fused", 0, 0, Runnable::run, location -> {
            worker.set(Thread.currentThread());
            // Records anything the worker throws after stop(), so the test can assert that it
            // ended without a crash.
            worker.get().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
            sending.countDown();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        adrLocation.setLocation(48.85, 2.35);
        // The 5-second limit makes the test fail rather than hang if no send reaches the fused
        // provider.
        assertTrue(sending.await(5, TimeUnit.SECONDS));

        // stop() runs while the worker is still blocked, and only then is the worker released to
        // finish its send.
        adrLocation.stop();
        stopped.countDown();

        // Waits at most 5000 ms for the worker to end.
        worker.get().join(5000);
        assertFalse(worker.get().isAlive());
        assertNull(crash.get());
    }
}
