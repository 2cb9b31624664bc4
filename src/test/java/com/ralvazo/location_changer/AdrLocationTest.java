package com.ralvazo.location_changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class AdrLocationTest {

    private Activity activity;
    private AdrLocation adrLocation;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adrLocation = new AdrLocation();
        adrLocation.setContext(activity);
        adrLocation.setLocationManger((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void startWithoutPermissionAsksForItAndStaysNotReady() {
        assertFalse(adrLocation.start());
        assertFalse(adrLocation.isReady());
        assertFalse(adrLocation.setLocation(48.85, 2.35));

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }
}
