/*
 * Tests the OfflineMap plugin, whose single action dispatches on the requestMark value. The first
 * test drives the offline-map screen through searching, downloading, pausing, updating and
 * deleting cities, reading city status from the test's own MKOfflineMap, which sees every download
 * the screen starts. The second test goes through requestMark values 2 to 15 and checks each
 * answer, started screen or service, and side effect through AppHost. Before each test, start
 * removes all downloaded cities, resets both no-prompt flags in Control and sets a connected wifi
 * network, so every test begins from an empty map store with prompts turned on.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.allarix.qqslcloudtest.custom.AnimatedExpandableListView;
import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;
import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.map.OfflineDownLoadMap;
import com.allarix.qqslcloudtest.medias.CameraActivity;
import com.allarix.qqslcloudtest.service.BeidouService;
import com.allarix.qqslcloudtest.service.DownloadTTsService;
import com.allarix.qqslcloudtest.service.UpdateService;
import com.allarix.qqslcloudtest.submitmedia.SubmitFiledMeida;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    private AppHost host;
    /**
     * Shares its download records with the screen's manager, so status can be read from here as
     * the downloads progress.
     */
    private final MKOfflineMap maps = new MKOfflineMap();

    @Before
    public void start() throws Exception {
        host = new AppHost();
        host.startNextService();
        // getAllUpdateInfo can return null when nothing is stored, and that is treated as an empty
        // list.
        List<MKOLUpdateElement> left = maps.getAllUpdateInfo();
        for (MKOLUpdateElement element : left == null ? List.<MKOLUpdateElement>of() : left) {
            maps.remove(element.cityID);
        }
        Control.getInstance().getNoPrompt().setNetwork_prompt(false);
        Control.getInstance().getNoPrompt().setRemove_offlineMap_prompt(false);
        // Wifi is the default so downloads start without the mobile-data prompt.
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    /**
     * A negative type means no active network; otherwise a connected network of the given type and
     * subtype is set.
     */
    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) host.main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The more argument must begin with a comma: mark(13, ",\"data\":\"points\"") gives
     * [{"requestMark":13,"data":"points"}].
     */
    private boolean mark(int requestMark, String more) throws Exception {
        return host.execute("OfflineMap", "offlineMap", "[{\"requestMark\":" + requestMark + more + "}]");
    }

    /**
     * Returns 0 for a city with no download record, so 0 means not yet queued.
     */
    private static int status(MKOfflineMap maps, int cityId) {
        MKOLUpdateElement element = maps.getUpdateInfo(cityId);
        return element == null ? 0 : element.status;
    }

    /**
     * Sleeps first so background download threads can post their callbacks, then runs the main
     * looper to deliver them.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        AppHost.idle(10);
    }

    @Test
    public void theOfflineMapScreenListsDownloadsAndManagesCities() throws Exception {
        mark(1, "");
        Intent opened = shadowOf(host.main).getNextStartedActivity();
        assertEquals(OfflineDownLoadMap.class.getName(), opened.getComponent().getClassName());
        ActivityController<OfflineDownLoadMap> controller = AppHost.launch(opened);
        OfflineDownLoadMap screen = controller.get();
        // With no maps stored, the empty-state prompt is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_map_prompt_linearLayout).getVisibility());

        screen.findViewById(R.id.citylist).performClick();
        AppHost.idle(100);
        settle();
        AnimatedExpandableListView cities = screen.findViewById(R.id.hot_city_listView);
        assertEquals(5, cities.getExpandableListAdapter().getGroupCount());
        ((EditText) screen.findViewById(R.id.search_editText)).setText("西安");
        // Lays out again with a changed width so the filtered adapter is read after a fresh layout
        // pass.
        cities.layout(0, 0, cities.getWidth() + 1, cities.getHeight());
        settle();
        ExpandableListAdapter found = cities.getExpandableListAdapter();
        assertEquals(1, found.getGroupCount());
        assertEquals("西安市", ((TextView) found.getGroupView(0, false, null, cities).findViewById(R.id.cityName_textView)).getText());
        ((EditText) screen.findViewById(R.id.search_editText)).setText("");
        settle();

        // The list row at position 1 queues city 131 and also the base map, city 1, which is
        // downloaded first while 131 waits behind it.
        cities.performItemClick(null, 1, 0);
        Wait.until("the base map first", () -> status(maps, 1) != 0 && status(maps, 131) != 0);
        assertEquals(MKOLUpdateElement.DOWNLOADING, status(maps, 1));
        assertEquals(MKOLUpdateElement.WAITING, status(maps, 131));
        Wait.until("the base map", () -> {
            AppHost.idle(100);
            return status(maps, 1) == MKOLUpdateElement.FINISHED;
        });
        // City 131 starts only after the base map has finished.
        assertEquals(MKOLUpdateElement.DOWNLOADING, status(maps, 131));
        Wait.until("Beijing", () -> {
            AppHost.idle(100);
            return status(maps, 131) == MKOLUpdateElement.FINISHED;
        });

        // On an LTE mobile network a download first asks for confirmation, and the message names
        // 4G.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        cities.performItemClick(null, 2, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.dialog_message)).getText().toString().contains("4G"));
        ((CheckBox) ask.findViewById(R.id.dialog_no_prompt)).setChecked(true);
        ask.findViewById(R.id.dialog_positive).performClick();
        // Checking the box and confirming sets the network-prompt flag, so later downloads on
        // mobile data skip the prompt.
        assertTrue(Control.getInstance().getNoPrompt().isNetwork_prompt());
        Wait.until("Shanghai's download", () -> status(maps, 289) == MKOLUpdateElement.DOWNLOADING);
        cities.expandGroupWithAnimation(3);
        assertTrue(cities.isGroupExpanded(3));
        found = cities.getExpandableListAdapter();
        // The child row of expanded group 3 queues city 233 without asking, because the prompt was
        // switched off above.
        found.getChildView(3, 0, false, null, cities).findViewById(R.id.offlineMap_download_linearLayout).performClick();
        Wait.until("Xi'an waits, without asking", () -> status(maps, 233) == MKOLUpdateElement.WAITING);
        network(-1, 0);
        // With no network, a download is refused with a toast and nothing is queued.
        cities.performItemClick(null, 2, 0);
        assertEquals("网络未连接，请检查网络后重试", ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_WIFI, 0);
        screen.findViewById(R.id.mapmanagement).performClick();
        AppHost.idle(10);
        AnimatedExpandableListView local = screen.findViewById(R.id.localMap_listView);
        screen.findViewById(R.id.downloading_relativeLayout).performClick();
        ExpandableListAdapter waiting = local.getExpandableListAdapter();
        // The downloading tab holds only the waiting city 233; the running download of 289 is
        // shown in neither tab.
        assertEquals("Xi'an waits; the running download is in neither tab", 1, waiting.getGroupCount());
        View xian = waiting.getChildView(0, 0, true, null, local);
        assertEquals("暂停下载", ((TextView) xian.findViewById(R.id.map_operation)).getText());
        // The operation button pauses city 233, and pressing it again puts the city back in the
        // wait queue.
        xian.findViewById(R.id.map_operation_linearLayout).performClick();
        assertEquals(MKOLUpdateElement.SUSPENDED, status(maps, 233));
        waiting = local.getExpandableListAdapter();
        waiting.getChildView(0, 0, true, null, local).findViewById(R.id.map_operation_linearLayout).performClick();
        assertEquals("resumed", MKOLUpdateElement.WAITING, status(maps, 233));
        AppHost.idle(300);
        // Pausing 289 directly lets the queued city 233 start.
        maps.pause(289);
        Wait.until("Xi'an's download", () -> {
            AppHost.idle(100);
            return status(maps, 233) == MKOLUpdateElement.DOWNLOADING;
        });
        AppHost.idle(200);
        // The screen's page adapter is read by reflection to check the header that names the
        // running download.
        Object pages = ReflectionHelpers.getField(screen, "adapter");
        assertEquals("the header names the running download", "西安市",
                ((TextView) ReflectionHelpers.getField(pages, "cityName_downloading")).getText().toString());

        // Marks city 131 as having an update, so its row in the downloaded tab offers an update,
        // which re-queues it as WAITING.
        MKOfflineMap.markUpdated(131);
        screen.findViewById(R.id.downloaded_relativeLayout).performClick();
        ExpandableListAdapter downloaded = local.getExpandableListAdapter();
        assertEquals(2, downloaded.getGroupCount());
        assertEquals("已下载", ((TextView) downloaded.getGroupView(1, false, null, local).findViewById(R.id.local_download_percent)).getText());
        downloaded.getChildView(1, 0, true, null, local).findViewById(R.id.map_operation_linearLayout).performClick();
        assertEquals("updating", MKOLUpdateElement.WAITING, status(maps, 131));

        downloaded.getChildView(0, 0, true, null, local).findViewById(R.id.map_delete_linearLayout).performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        // Cancelling the delete dialog keeps the base map; confirming removes its record entirely.
        remove.findViewById(R.id.dialog_negative).performClick();
        assertEquals(MKOLUpdateElement.FINISHED, status(maps, 1));
        remove.findViewById(R.id.dialog_positive).performClick();
        assertNull(maps.getUpdateInfo(1));

        // Destroying the screen must remove it from MKOfflineMap's static listener list, or the
        // closed screen would stay referenced.
        controller.pause().stop().destroy();
        List<Object> listening = ReflectionHelpers.getStaticField(MKOfflineMap.class, "listeners");
        assertFalse("the closed screen's manager is released", listening.contains(screen));
    }

    /**
     * Answers the host's started activity, then waits because the plugin's answer can arrive
     * asynchronously.
     */
    private void answered(ShadowActivity.IntentForResult started, int code, Intent data) throws Exception {
        shadowOf(host.main).receiveResult(started.intent, code, data);
        Wait.until("the answer", () -> !host.results.isEmpty());
    }

    @Test
    public void everyRequestMarkAnswersThroughTheHost() throws Exception {
        shadowOf(host.main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager tm = (TelephonyManager) host.main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("8680002");
        // requestMark 2 answers with the device id.
        assertTrue(mark(2, ""));
        assertEquals("8680002", host.lastMessage());

        // requestMark 3 opens the upload screen with fileSign "field"; a result code of 20 passes
        // the "sign" list back as the answer.
        mark(3, ",\"mediaList\":\"[{'name':'a.jpg'}]\",\"uploadCount\":\"1\"");
        ShadowActivity.IntentForResult field = host.nextStarted();
        assertEquals(SubmitFiledMeida.class.getName(), field.intent.getComponent().getClassName());
        assertEquals("field", field.intent.getStringExtra("fileSign"));
        host.results.clear();
        answered(field, 20, new Intent().putExtra("sign", "[\"a.jpg\"]"));
        assertEquals("[\"a.jpg\"]", host.lastMessage());

        host.results.clear();
        // requestMark 6 with an empty list only shows a toast; a non-empty list opens the upload
        // screen with fileSign "industry".
        mark(6, ",\"localFiles\":\"[]\"");
        assertEquals("媒体列表为空，请添加后再上传", ShadowToast.getTextOfLatestToast());
        mark(6, ",\"localFiles\":\"[{'name':'b.jpg'}]\"");
        ShadowActivity.IntentForResult industry = host.nextStarted();
        assertEquals("industry", industry.intent.getStringExtra("fileSign"));
        answered(industry, 20, new Intent().putExtra("sign", "[]"));
        // An industry upload answers a fixed success text rather than the returned "sign" list.
        assertEquals("成功", host.lastMessage());

        // requestMark 4 answers the current network type, which is wifi from start.
        mark(4, "");
        assertEquals("wifi", host.lastMessage());
        mark(5, "");
        // requestMark 5 opens the camera screen in industry mode and passes its result string
        // through unchanged.
        ShadowActivity.IntentForResult camera = host.nextStarted();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals("industry", camera.intent.getStringExtra("photoSign"));
        host.results.clear();
        answered(camera, Activity.RESULT_OK, new Intent().putExtra("result", "[\"/sdcard/qqsl/image/1.jpg,10\"]"));
        assertEquals("[\"/sdcard/qqsl/image/1.jpg,10\"]", host.lastMessage());

        Control.getInstance().setDownLoadingAPK(false);
        // requestMark 8 answers the downloading flag as text; requestMark 7 starts UpdateService,
        // after which the flag reads true.
        mark(8, "");
        assertEquals("false", host.lastMessage());
        mark(7, "");
        assertEquals(UpdateService.class.getName(), shadowOf(host.main.getApplication()).getNextStartedService().getComponent().getClassName());
        mark(8, "");
        assertEquals("true", host.lastMessage());
        // requestMark 11 starts the speech-file download service.
        mark(11, "");
        assertEquals(DownloadTTsService.class.getName(), shadowOf(host.main.getApplication()).getNextStartedService().getComponent().getClassName());

        for (File f : new File[]{new File("/sdcard/baiduTTS/bd_etts_text.dat"),
                new File("/sdcard/baiduTTS/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat")}) {
            f.delete();
        }
        // With both speech files gone, requestMark 10 answers "no_exist" and creates the speech
        // folder.
        mark(10, "");
        assertEquals("no_exist", host.lastMessage());
        assertTrue(new File("/sdcard/baiduTTS").isDirectory());

        Bluetooth bluetooth = Control.getInstance().getBluetooth();
        bluetooth.setMac("00:11:22:33:44:55");
        bluetooth.setIsBluetoothConnected(true);
        // requestMark 12 clears the saved and in-memory Bluetooth address, marks Bluetooth
        // disconnected and starts BeidouService.
        mark(12, "");
        assertEquals("", Control.getInstance().getBluetooth().getMac());
        assertFalse(Control.getInstance().getBluetooth().isBluetoothConnected());
        assertEquals("", host.main.getSharedPreferences("config", 0).getString("mac", null));
        assertTrue(host.startNextService() instanceof BeidouService);
        // requestMark 9 closes the service and kills the app's own process.
        mark(9, "");
        assertTrue("the service is closed and the process ended", ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The target folder is created first because requestMark 13 writes the data into a file in
        // it named after projectName.
        new File("/sdcard/qqsl").mkdirs();
        mark(13, ",\"data\":\"points\",\"projectName\":\"P1\"");
        assertEquals("points", new String(Files.readAllBytes(new File("/sdcard/qqsl/上传数据P1.txt").toPath()), StandardCharsets.UTF_8));
        // requestMark 14 answers the updateTime string stored in the "config" preferences.
        host.main.getSharedPreferences("config", 0).edit().putString("updateTime", "1700000000000").commit();
        mark(14, "");
        assertEquals("1700000000000", host.lastMessage());
        // requestMark 15 opens the system details screen for this app's package.
        mark(15, "");
        Intent settings = shadowOf(host.main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.allarix.qqslcloudtest", settings.getDataString());

        // With phone and storage refused, requestMark 2 opens the permission screen and answers an
        // empty string.
        shadowOf(host.main.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.results.clear();
        mark(2, "");
        assertEquals(PermissionActivity.class.getName(), host.nextStarted().intent.getComponent().getClassName());
        assertEquals("", host.lastMessage());
        // requestMark 7 also opens the permission screen and answers once, which brings the count
        // to two.
        mark(7, "");
        assertEquals(PermissionActivity.class.getName(), host.nextStarted().intent.getComponent().getClassName());
        assertEquals(2, host.results.size());
    }
}
