/*
 * Drives the app's native screens through the same plugin calls a web page makes. Each test has
 * AppHost execute a plugin action with JSON arguments, then launches the activity it started under
 * Robolectric. It then hands that screen's result back, so the plugin's callback message can be
 * checked. Control.getInstance() is shared by every test, so start() gives it a fresh Bluetooth
 * and sets the first-enter flag before each one.
 */
package com.allarix.qqslcloudtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.map.AMapActivity;
import com.allarix.qqslcloudtest.map.ProjectCenterBDMap;
import com.allarix.qqslcloudtest.medias.CameraActivity;
import com.allarix.qqslcloudtest.service.BeidouService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {
    /**
     * The plugin host for one test: it reports the activities and services that plugin calls
     * start, and keeps the plugin results sent back, in order, in results.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Starts one service queued while the host was built, before any test call queues its own.
        host.startNextService();
        Control.getInstance().setBluetooth(new Bluetooth());
        Control.getInstance().setFirstEnterNative(true);
        // The project map writes its field file under this folder, and the map test reads it back;
        // mkdirs is harmless when the folder exists.
        new File("/sdcard/qqsl").mkdirs();
    }

    @Test
    public void theProjectCentreIsPickedOnItsScreen() throws Exception {
        // The single argument is an array holding [longitude, latitude, address] as strings;
        // execute returns true when the action is taken.
        assertTrue(host.execute("ProjectCenter", "projectCenter", "[[\"108.9\",\"34.2\",\"西安\"]]"));
        ShadowActivity.IntentForResult started = host.nextStarted();
        // The passed values reach the screen's fields, so latitude shows 34.2 and the address its
        // text.
        ActivityController<ProjectCenterBDMap> screen = AppHost.launch(started.intent);
        assertEquals("34.2", ((EditText) screen.get().findViewById(R.id.latitude)).getText().toString());
        assertEquals("西安", ((EditText) screen.get().findViewById(R.id.address)).getText().toString());
        ((EditText) screen.get().findViewById(R.id.longitude)).setText("108.95");
        // Only longitude was edited, so the answer carries 108.95 with the untouched latitude and
        // address, as JSON numbers and a string.
        screen.get().findViewById(R.id.confirm).performClick();
        // Passes the finished screen's result to the plugin, whose answer becomes
        // host.lastMessage().
        host.deliverResult(started, screen.get());
        JSONObject centre = new JSONObject(host.lastMessage());
        assertEquals(108.95, centre.getDouble("longitude"), 1e-9);
        assertEquals(34.2, centre.getDouble("latitude"), 1e-9);
        assertEquals("西安", centre.getString("address"));

        host.execute("ProjectCenter", "projectCenter", "[[\"1\",\"2\",\"x\"]]");
        ShadowActivity.IntentForResult again = host.nextStarted();
        ActivityController<ProjectCenterBDMap> back = AppHost.launch(again.intent);
        ((EditText) back.get().findViewById(R.id.latitude)).setText("north");
        back.get().findViewById(R.id.confirm).performClick();
        assertFalse("a wrong number stays on the screen", back.get().isFinishing());
        back.get().findViewById(R.id.back).performClick();
        host.deliverResult(again, back.get());
        // The one result is still the first confirm's, so neither the refused confirm nor back
        // added a message.
        assertEquals("going back answers nothing", 1, host.results.size());
    }

    /**
     * Single-quoted JSON: one design point with two coordinates, the second carrying only a
     * typeName. The design list shows the first as id, description and typeName joined by spaces.
     */
    private static final String DESIGN = "[{'id':'d1','description':'井','coordinate':[{'typeName':'机井','longitude84':108.9,'latitude84':34.2,"
            + "'isLoft':'lofted'},{'typeName':'unknown'}]}]";
    /**
     * The field point is written verbatim to the project's .txt file and comes back first among
     * the answered points.
     */
    private static final String FIELD = "[{\"longitude\":108.9,\"latitude\":34.2,\"elevation\":400}]";

    /**
     * Argument order matters: design, field, project id, interest units, office points, project
     * name, build id. The name becomes the screen title and the file name, and the two ids are
     * stamped on each collected point.
     */
    private boolean projectMap() throws Exception {
        JSONArray data = new JSONArray().put(DESIGN).put(FIELD).put("p9")
                .put("[{\"name\":\"县水务局\",\"unitType\":\"设计单位\"}]")
                .put("[{\"longitude\":108.8,\"latitude\":34.1,\"elevation\":390}]").put("工程A").put("b3");
        return host.execute("ProjectMap", "projectMap", new JSONArray().put(data).toString());
    }

    @Test
    public void collectedPointsComeBackFromTheProjectMap() throws Exception {
        LocationManager locations = (LocationManager) host.main.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on the map opens; withGpsOffTheLocationSettingsOpen covers the other branch.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(projectMap());
        assertEquals(FIELD, new String(Files.readAllBytes(new File("/sdcard/qqsl/工程A.txt").toPath()), StandardCharsets.UTF_8));
        boolean started = false;
        // Runs each service the call queued until none is left, noting whether any was
        // BeidouService.
        for (Object service = host.startNextService(); service != null; service = host.startNextService()) {
            started |= service instanceof BeidouService;
        }
        assertTrue("BeidouService runs", started);
        // The flag stays false while the map is open and is set back to true once the map answers,
        // by done or by back.
        assertFalse(Control.getInstance().isFirstEnterNative());
        ShadowActivity.IntentForResult opened = host.nextStarted();
        // Its return value is not checked; only the absence of a second started activity is.
        projectMap();
        assertNull("a second call while the screen is open is ignored", host.nextStarted());

        Bluetooth receiver = Control.getInstance().getBluetooth();
        receiver.setElevation(401.5);
        receiver.setNumber(12);
        // the screen refreshes half a second after BeidouService writes the receiver's state
        AppHost.idle(500);
        ActivityController<AMapActivity> screen = AppHost.launch(opened.intent);
        AMapActivity map = screen.get();
        assertEquals("工程A", map.getTitle().toString());
        ListView design = map.findViewById(R.id.designPoints);
        ListView field = map.findViewById(R.id.fieldPoints);
        ListView interest = map.findViewById(R.id.interestPoints);
        assertEquals("d1 井 机井", design.getAdapter().getItem(0).toString());
        assertNotNull("its marker", ((TextView) design.getAdapter().getView(0, null, design)).getCompoundDrawables()[0]);
        assertEquals("经度 108.9  纬度 34.2  高程 400", field.getAdapter().getItem(0).toString());
        // Office points follow the field points, marked with a prefix.
        assertEquals("内业 经度 108.8  纬度 34.1  高程 390", field.getAdapter().getItem(1).toString());
        assertEquals("县水务局 设计单位", interest.getAdapter().getItem(0).toString());
        assertNotNull("its unit's icon", ((TextView) interest.getAdapter().getView(0, null, interest)).getCompoundDrawables()[0]);
        // Each layer button toggles its list, so the two clicks swap these defaults.
        assertEquals("MapSetting's defaults", View.GONE, design.getVisibility());
        assertEquals(View.VISIBLE, field.getVisibility());
        map.findViewById(R.id.designLayer).performClick();
        map.findViewById(R.id.fieldLayer).performClick();
        assertEquals(View.VISIBLE, design.getVisibility());
        assertEquals(View.GONE, field.getVisibility());

        // Accepts the dialog's prompt; afterwards the receiver is flagged as using the phone's
        // GPS.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue("no receiver: the phone's GPS", receiver.isBluetoothConnected_gps());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAltitude(420);
        // A simulated phone fix; after half a second its 420 m altitude is copied into the
        // receiver.
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix);
        AppHost.idle(500);
        assertEquals("BeidouService takes the phone's altitude", 420, receiver.getElevation(), 1e-9);
        receiver.setElevation(411.5);
        receiver.setNumber(12);
        AppHost.idle(500);
        TextView position = map.findViewById(R.id.position);
        // 406.5 is (401.5 + 411.5) / 2, the mean of the two elevations set on the receiver.
        assertTrue(position.getText().toString(), position.getText().toString().contains("高程 406.5  卫星 12"));

        map.findViewById(R.id.measurement).performClick();
        // Each corner is written to the receiver as latitude and longitude, then collected from
        // there.
        for (double[] corner : new double[][]{{34.25, 108.95}, {34.25, 108.96}, {34.26, 108.95}}) {
            receiver.setLatitude(corner[0]);
            receiver.setLongitude(corner[1]);
            map.findViewById(R.id.collect).performClick();
        }
        // a right triangle with sides of 0.01° at 34.25°N
        double expected = 0.5 * 0.01 * 111319.5 * 0.01 * 111319.5 * Math.cos(Math.toRadians(34.255));
        String area = ((TextView) map.findViewById(R.id.area)).getText().toString();
        // All but digits and dots are stripped from the text, and the 0.5% tolerance is about
        // 2,560 m².
        assertEquals(area, expected, Double.parseDouble(area.replaceAll("[^0-9.]", "")), expected * 0.005);
        map.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals("field", camera.intent.getStringExtra("photoSign"));
        // The camera's answer is a JSON array of photo strings under "result"; the photo is
        // attached to the last collected point.
        shadowOf(map).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("result", "[\"/sdcard/qqsl/image/7.jpg,99\"]"));
        map.findViewById(R.id.done).performClick();
        host.deliverResult(opened, map);
        // The answer may arrive after deliverResult returns, so the test waits for it.
        Wait.until("the answer", () -> !host.results.isEmpty());
        JSONArray points = new JSONArray(host.lastMessage());
        // One given field point plus the three collected corners.
        assertEquals(4, points.length());
        assertEquals(400, points.getJSONObject(0).getDouble("elevation"), 1e-9);
        JSONObject point = points.getJSONObject(3);
        assertEquals(34.26, point.getDouble("latitude"), 1e-9);
        assertEquals("the window's mean", 406.5, point.getDouble("elevation"), 1e-9);
        assertEquals("p9", point.getString("projectId"));
        assertEquals("b3", point.getString("buildId"));
        assertEquals("/sdcard/qqsl/image/7.jpg,99", point.getJSONArray("photos").getString(0));
        assertTrue(Control.getInstance().isFirstEnterNative());

        // Cleared so the back answer is at index 0.
        host.results.clear();
        projectMap();
        ShadowActivity.IntentForResult reopened = host.nextStarted();
        ActivityController<AMapActivity> back = AppHost.launch(reopened.intent);
        back.get().onBackPressed();
        host.deliverResult(reopened, back.get());
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.results.get(0).getStatus());
        // Back without saving answers with an error status and a not-saved message.
        assertEquals("未保存采集数据", host.lastMessage());
        assertTrue(Control.getInstance().isFirstEnterNative());
    }

    @Test
    public void withGpsOffTheLocationSettingsOpen() throws Exception {
        LocationManager locations = (LocationManager) host.main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers off, so the map opens the location settings instead of itself, and the
        // first-enter flag is left set.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        projectMap();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.main).getNextStartedActivity().getAction());
        assertTrue(Control.getInstance().isFirstEnterNative());
    }
}
