/*
 * Checks the app's helper classes one at a time: coordinate conversion and area, map marker
 * images, HTTP fetch and post, device, network and GPS state, the fast-click guard, and permission
 * checks. Each test sets a Robolectric shadow or a local HTTP server to a known state and asserts
 * what the helper derives from it. Only the application context is shared between tests.
 */
package com.allarix.qqslcloudtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.allarix.qqslcloudtest.dynamicpermissions.CheckPermission;
import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;
import com.allarix.qqslcloudtest.utils.BuildIcon;
import com.allarix.qqslcloudtest.utils.ClickUtils;
import com.allarix.qqslcloudtest.utils.CoordinateConverterUtils;
import com.allarix.qqslcloudtest.utils.DeviceUtils;
import com.allarix.qqslcloudtest.utils.GpsUtils;
import com.allarix.qqslcloudtest.utils.HttpUtils;
import com.allarix.qqslcloudtest.utils.MeasurementUtils;
import com.allarix.qqslcloudtest.utils.NetworkUtils;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import standin.LoopbackHttpServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void coordinatesAreConvertedAndAreasMeasured() {
        // GPSToA shifts this point by about 0.0014 degrees of latitude and 0.0062 degrees of
        // longitude, checked to within 1e-8.
        LatLng gcj = new CoordinateConverterUtils(app).GPSToA(new LatLng(39.9, 116.4));
        assertEquals(39.9 + 0.001403530, gcj.latitude, 1e-8);
        assertEquals(116.4 + 0.006242785, gcj.longitude, 1e-8);

        // A square of 0.01 degree at 30 degrees north measures about 1113 m of latitude by 1113 ×
        // cos 30° ≈ 964 m of longitude. That gives about 1.073e6 square metres, and the assertion
        // allows 5000 either way.
        LatLng a = new LatLng(30, 120), b = new LatLng(30, 120.01), c = new LatLng(30.01, 120.01), d = new LatLng(30.01, 120);
        double area = MeasurementUtils.getArea(Arrays.asList(a, b, c, d));
        assertEquals(1.073e6, area, 0.005e6);
        // Reversing the vertices gives the same area, so winding order does not matter. Two points
        // enclose nothing and give exactly 0.
        assertEquals("either order", area, MeasurementUtils.getArea(Arrays.asList(d, c, b, a)), 1e-3);
        assertEquals(0, MeasurementUtils.getArea(Arrays.asList(a, b)), 0);
    }

    @Test
    public void markersAreBuiltFromTheTypeNames() {
        BuildIcon icons = new BuildIcon(app);
        // getBuildImage maps a type name to a string resource id whose text is the name itself. An
        // unknown name gives 0 instead of throwing.
        assertEquals(R.string.quanshi, icons.getBuildImage("泉室"));
        assertEquals("供水区域", app.getString(icons.getBuildImage("供水区域")));
        assertEquals(0, icons.getBuildImage("unknown"));
        assertNotNull(icons.initLoftImage("泉室", "lofting").getBitmap());
        assertNotNull(icons.initLoftImage("other", "none").getBitmap());
        assertNotNull(icons.initBuildFontImage(null).getBitmap());
        // initInterestImage gives an image 32 pixels wide for a known name and null for an unknown
        // one. initLoftImage and initBuildFontImage, by contrast, still build a bitmap for an
        // unknown name or for null.
        assertEquals(32, icons.initInterestImage("设计单位").getWidth());
        assertNull(icons.initInterestImage("unknown"));
    }

    @Test
    public void jsonIsFetchedAndPostedOverHttp() throws Exception {
        try (LoopbackHttpServer server = new LoopbackHttpServer(0) {
            @Override
            protected Response handle(Request request) {
                if (request.uri.getPath().equals("/missing")) {
                    return new Response(404, "text/plain", new byte[0]);
                }
                // The server echoes the method and the body, so a GET without a body is answered
                // with "GET " including its trailing space.
                String body = request.method + " " + new String(request.body, StandardCharsets.UTF_8);
                return new Response(200, "application/json", ("{\"echo\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        }) {
            String base = "http://127.0.0.1:" + server.getPort();
            assertEquals("{\"echo\":\"GET \"}", HttpUtils.getJsonString(base + "/a", "UTF-8"));
            // On a 404, getJsonString returns an empty string while postJsonString returns null,
            // so callers of the two methods must check for different values.
            assertEquals("", HttpUtils.getJsonString(base + "/missing", "UTF-8"));
            assertEquals("{\"echo\":\"POST [1]\"}", HttpUtils.postJsonString(base + "/b", "POST", "[1]"));
            assertNull(HttpUtils.postJsonString(base + "/missing", "POST", "{}"));
        }
    }

    @Test
    public void deviceNetworkAndGpsStateAreRead() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("868001234567890");
        // getDeviceMac returns the telephony device id, not a hardware address.
        assertEquals("868001234567890", new DeviceUtils(app).getDeviceMac());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkUtils network = new NetworkUtils(app);
        // A null active network reads as "no_network". Mobile subtypes are then mapped by
        // generation: EDGE to 2G, HSPA to 3G and LTE to 4G.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("no_network", network.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", network.getNetworkStatus());
        int[][] mobile = {{TelephonyManager.NETWORK_TYPE_EDGE, 2}, {TelephonyManager.NETWORK_TYPE_HSPA, 3}, {TelephonyManager.NETWORK_TYPE_LTE, 4}};
        for (int[] type : mobile) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, type[0], true, NetworkInfo.State.CONNECTED));
            assertEquals(type[1] + "G", network.getNetworkStatus());
        }

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, isOPen is false. Enabling GPS alone makes it true.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(GpsUtils.isOPen(app));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(GpsUtils.isOPen(app));
    }

    @Test
    public void clicksWithinASecondAreHeldBack() {
        // lastClick is set to -1000 as if no click had happened, so the first call passes. A
        // second call at the same instant is held back, and a call exactly 1000 ms later passes
        // again.
        org.robolectric.util.ReflectionHelpers.setStaticField(ClickUtils.class, "lastClick", -1000L);
        assertTrue(ClickUtils.isFastClick());
        assertFalse(ClickUtils.isFastClick());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertTrue(ClickUtils.isFastClick());
    }

    @Test
    public void permissionsAreCheckedAndAskedFor() throws Exception {
        CheckPermission check = new CheckPermission(app);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // permissionSet is true when any listed permission is missing: the denied camera makes the
        // pair true, while audio alone, which is granted, gives false.
        assertTrue(check.permissionSet(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        assertFalse(check.permissionSet(Manifest.permission.RECORD_AUDIO));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionActivity.startActivityForResult(caller, 0, Manifest.permission.CAMERA);
        ActivityController<PermissionActivity> asked = AppHost.launch(shadowOf(caller).getNextStartedActivityForResult().intent);
        // PermissionActivity stays open while it has something to ask. The denied answer for
        // request code 1 makes REFUSED its result.
        assertFalse(asked.get().isFinishing());
        asked.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionActivity.REFUSED, shadowOf(asked.get()).getResultCode());

        PermissionActivity.startActivityForResult(caller, 0, Manifest.permission.RECORD_AUDIO);
        ActivityController<PermissionActivity> granted = AppHost.launch(shadowOf(caller).getNextStartedActivityForResult().intent);
        // When every permission is already granted, it finishes during setup with GRANTED and
        // never asks.
        assertTrue("nothing to ask", granted.get().isFinishing());
        assertEquals(PermissionActivity.GRANTED, shadowOf(granted.get()).getResultCode());
    }
}
