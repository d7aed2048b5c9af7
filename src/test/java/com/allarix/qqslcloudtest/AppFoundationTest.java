/*
 * Drives the app end to end under Robolectric through AppHost. Each test builds a new
 * MainActivity, calls Cordova plug-in actions as the page would, starts the services the app
 * queued, and advances the main looper with AppHost.idle so that posted work and broadcasts run.
 * Answers are read back from host.results in the order the plug-ins sent them, and from the
 * Bluetooth record held by the Control singleton. The tests that start BeidouService end with
 * closeServe.
 */
package com.allarix.qqslcloudtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.service.BeidouService;
import com.allarix.qqslcloudtest.service.HomeService;
import com.cyrenex.android.common.util.EvilTransform;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.LoopbackHttpServer;

@RunWith(RobolectricTestRunner.class)
public class AppFoundationTest {
    /**
     * The address of the one bonded device the scan is expected to list. The connection action
     * receives it, and the app stores it under "mac".
     */
    private static final String MAC = "00:11:22:33:44:55";
    private AppHost host;
    private BluetoothAdapter adapter;

    @Before
    public void start() throws Exception {
        // A new Bluetooth record is set before AppHost builds the activity. Control keeps it
        // statically, so without this the difference or the connected flag left by an earlier test
        // would carry into this one.
        Control.getInstance().setBluetooth(new Bluetooth());
        host = new AppHost();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void theAppStartsInTheCordovaHostWithItsPluginsAndHomeService() throws Exception {
        assertEquals(host.main, Control.getInstance().getMainActivity());
        // The first service the app starts at launch is HomeService. startNextService takes it off
        // the queue, so later calls see only the services started after it.
        assertTrue(host.startNextService() instanceof HomeService);
        for (String service : new String[]{"BdPartner", "FieldMediaCollect", "FieldMedias", "OfflineMap", "PlayMedia",
                "ProjectCenter", "ProjectMap", "UrlConversionBase64", "UserAvatars"}) {
            assertNotNull(service, host.plugin(service));
        }
        // An action the plug-in does not know makes execute return false.
        assertFalse(host.execute("BdPartner", "noSuchAction", "[]"));

        Control.getInstance().getBluetooth().setDifference(12.5);
        host.main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // The broadcast is delivered on the main looper, so idle(10) must run before the state is
        // read. The reason "recentapps" leaves difference at 12.5, while "homekey" resets it to 0.
        AppHost.idle(10);
        assertEquals(12.5, Control.getInstance().getBluetooth().getDifference(), 0);
        host.main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        AppHost.idle(10);
        assertEquals(0, Control.getInstance().getBluetooth().getDifference(), 0);
    }

    @Test
    public void bluetoothStateIsAnsweredAndOffOpensTheSettings() throws Exception {
        assertTrue(host.execute("BdPartner", "isBluetoothOpen", "[]"));
        // results keeps every answer in order, so index 0 holds this first call's answer and index
        // 1 the next one's. Status is compared by ordinal because PluginResult reports it as an
        // int.
        assertEquals(PluginResult.Status.OK.ordinal(), host.results.get(0).getStatus());
        assertEquals("蓝牙可以用且已开启", host.lastMessage());

        shadowOf(adapter).setEnabled(false);
        host.execute("BdPartner", "isBluetoothOpen", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.results.get(1).getStatus());
        assertEquals("蓝牙可以用但未开启", host.lastMessage());
        // With the adapter off, the action also opens the Bluetooth settings screen, which
        // Robolectric records instead of showing.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(host.main).getNextStartedActivity().getAction());
    }

    @Test
    public void theReceiverIsFoundConnectedAndItsFixReachesThePage() throws Exception {
        shadowOf(host.main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice receiver = adapter.getRemoteDevice(MAC);
        shadowOf(receiver).setName("M1 3.3.0 receiver");
        BluetoothDevice phone = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(phone).setName("phone");
        // Two devices are bonded, but only the receiver should reach the device list. The expected
        // count of one therefore also checks that the phone is left out.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(receiver, phone)));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.2);
        fix.setLongitude(108.9);
        fix.setAltitude(440);
        fix.setAccuracy(0.02f);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 14);
        fix.setExtras(extras);
        LocationManager locations = (LocationManager) host.main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);

        // Takes HomeService off the queue, so the next startNextService returns the service these
        // actions start.
        host.startNextService();
        assertTrue(host.execute("BdPartner", "bdPartnerConnection", "[\"" + MAC + "\"]"));
        assertEquals(MAC, host.main.getSharedPreferences("config", 0).getString("mac", null));
        assertTrue(host.execute("BdPartner", "bdPartnerMessage", "[]"));
        assertTrue(new JSONObject(host.lastMessage()).getBoolean("isServiceWorking"));
        BeidouService service = (BeidouService) host.startNextService();
        // Two one-second idles give the service's posted work two seconds of looper time before
        // the record is read.
        AppHost.idle(1000);
        AppHost.idle(1000);

        Bluetooth bluetooth = Control.getInstance().getBluetooth();
        assertTrue(bluetooth.isBluetoothConnected());
        assertEquals("M1 3.3.0 receiver", bluetooth.getName());
        assertEquals(1, bluetooth.getDeviceList().size());
        assertEquals(MAC, bluetooth.getDeviceList().get(0).getDeviceMac());
        // The stored position is the location after EvilTransform.transform, not the raw 34.2 and
        // 108.9, so it is compared with the same conversion to within 1e-9.
        Location gcj = EvilTransform.transform(34.2, 108.9);
        assertEquals(gcj.getLatitude(), bluetooth.getLatitude(), 1e-9);
        assertEquals(gcj.getLongitude(), bluetooth.getLongitude(), 1e-9);
        // The location reports altitude 440 while elevation is expected to be 400, so the stored
        // elevation is not the raw altitude.
        assertEquals(400, bluetooth.getElevation(), 1e-9);
        assertEquals(14, bluetooth.getNumber());
        assertEquals(100, bluetooth.getElectricity());
        assertEquals(34, bluetooth.getStatus());

        host.execute("BdPartner", "bdPartnerMessage", "[]");
        JSONObject json = new JSONObject(host.lastMessage());
        assertEquals(14, json.getInt("number"));
        assertTrue(host.execute("BdPartner", "refreshBdPartnerMessage", "[]"));
        assertNotNull(shadowOf(host.main.getApplication()).getNextStartedService());

        // closeServe drops the connection and clears the stored address to an empty string.
        // Calling onStartCommand with startId 2 then runs a second start on the same service
        // instance.
        BeidouService.closeServe();
        assertFalse(Control.getInstance().getBluetooth().isBluetoothConnected());
        assertEquals("", Control.getInstance().getBluetooth().getMac());
        service.onStartCommand(new Intent(), 0, 2);
        AppHost.idle(1000);
        AppHost.idle(1000);
        assertEquals("a new scan finds the receiver again", 1, Control.getInstance().getBluetooth().getDeviceList().size());
        BeidouService.closeServe();
    }

    @Test
    public void anUnknownMacIsNotConnectedAndWithoutBluetoothNothingIsFound() throws Exception {
        // With no bonded devices the scan finds nothing, so the unknown address cannot be
        // connected and no location data reaches the record.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        host.startNextService();
        host.execute("BdPartner", "bdPartnerConnection", "[\"AA:AA:AA:AA:AA:AA\"]");
        host.execute("BdPartner", "bdPartnerMessage", "[]");
        host.startNextService();
        AppHost.idle(1000);
        AppHost.idle(1000);
        Bluetooth bluetooth = Control.getInstance().getBluetooth();
        assertFalse("a receiver the scan did not find is not connected", bluetooth.isBluetoothConnected());
        assertTrue(bluetooth.getDeviceList().isEmpty());
        assertEquals("no fix", 0, bluetooth.getElectricity());
        BeidouService.closeServe();
    }

    @Test
    public void mediaIsOpenedInItsViewer() throws Exception {
        assertTrue(host.execute("PlayMedia", "playMedia", "[[\"http://127.0.0.1/a.jpg\",\"jpg\"]]"));
        Intent image = shadowOf(host.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertEquals("http://127.0.0.1/a.jpg", image.getDataString());
        host.execute("PlayMedia", "playMedia", "[[\"file:///sdcard/qqsl/v.mp4\",\"mp4\"]]");
        Intent video = shadowOf(host.main).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals("file:///sdcard/qqsl/v.mp4", video.getDataString());
    }

    @Test
    public void anImageUrlBecomesADataUrl() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The server answers 200 with five bytes for /a.jpg and 404 for any other path. The
        // request URL is built from the port the server reports.
        try (LoopbackHttpServer server = new LoopbackHttpServer(0) {
            @Override
            protected Response handle(Request request) {
                return request.uri.getPath().equals("/a.jpg") ? new Response(200, "image/jpeg", image) : new Response(404, null, null);
            }
        }) {
            assertTrue(host.execute("UrlConversionBase64", "urlConversionBase64", "[\"http://127.0.0.1:" + server.getPort() + "/a.jpg\"]"));
            // After the fixed prefix, the five bytes encode to eight base64 characters, the last
            // of which is one padding sign.
            assertEquals("data:img/jpg;base64,/9gBAgM=", host.lastMessage());
            host.execute("UrlConversionBase64", "urlConversionBase64", "[\"http://127.0.0.1:" + server.getPort() + "/missing.jpg\"]");
            assertEquals("no picture there", PluginResult.Status.ERROR.ordinal(), host.results.get(1).getStatus());
        }
        // The empty argument is tried after the server has closed. It is the third answer, so its
        // status is read at index 2.
        host.execute("UrlConversionBase64", "urlConversionBase64", "[\"\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.results.get(2).getStatus());
        assertEquals("Expected one non-empty string argument.", host.lastMessage());
    }
}
