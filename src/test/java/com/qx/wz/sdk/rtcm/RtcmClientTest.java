/*
 * Drives RtcmClient and its data services against a local PopServer. The tests cover argument
 * checks and the update request, including config fetch, account refusal, track upload and GGA
 * handling. They also cover how ChipDiffDataManager keeps flows and cloud logs, uploads them and
 * deletes them, and the retry of a config fetch that failed. Statuses reach the test through the
 * WzRtcmListener callbacks. Stored data is read back through service objects opened with the same
 * app key and device id.
 */
package com.qx.wz.sdk.rtcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.net.WzSdkSwitcher;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.dataservice.service.CloudLogService;
import com.qx.wz.dataservice.service.LocationService;
import com.qx.wz.dataservice.service.NetworkFlowService;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.PopServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class RtcmClientTest implements WzRtcmListener {
    private PopServer server;
    private Context context;
    /**
     * Statuses are added from the client's threads, so the list is synchronized.
     */
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = new PopServer(0);
        WzSdkSwitcher.getInstance().setRest_host("127.0.0.1");
        WzSdkSwitcher.getInstance().setRest_port(server.getPort());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Override
    public void onRtcmDatachanged(RtcmSnippet snippet) {
    }

    @Override
    public void onStatusChanaged(int code, String msg) {
        statuses.add(code);
    }

    @Test
    public void eachEmptyArgumentIsRefusedWithItsCode() {
        // Each row blanks one argument in turn (app key, secret, device id, device type), and
        // codes[i] is the code expected for row i.
        String[][] cases = {{"", "s", "d", "t"}, {"k", "", "d", "t"}, {"k", "s", "", "t"}, {"k", "s", "d", ""}};
        WzRtcmCode[] codes = {WzRtcmCode.QXWZ_STATUS_NULL_APP_KEY, WzRtcmCode.QXWZ_STATUS_NULL_APP_SECRET,
                WzRtcmCode.QXWZ_STATUS_NULL_DEVICE_ID, WzRtcmCode.QXWZ_STATUS_NULL_DEVICE_TYPE};
        for (int i = 0; i < cases.length; i++) {
            try {
                new RtcmClient(context, cases[i][0], cases[i][1], cases[i][2], cases[i][3], null);
                fail("accepted " + String.join(",", cases[i]));
            } catch (WzException e) {
                assertEquals(codes[i].getCode(), e.getCode());
                // The exception message has the form "code:message" of the matching WzRtcmCode.
                assertEquals(codes[i].getCode() + ":" + codes[i].getMessage(), e.getMessage());
            }
        }
    }

    @Test
    public void anUpdateFetchesTheConfigUploadsTheTrackAndReportsTheRefusedAccount() throws Exception {
        // The padded device id " dev-r " is trimmed; the server receives "dev-r".
        RtcmClient client = new RtcmClient(context, "key-r", "secret", " dev-r ", "phone", null);
        try {
            // sendGGA needs requestRtcmUpdate to have run first; otherwise it throws
            // INITIAL_FAILURE.
            client.sendGGA("$GPGGA,early");
            fail("a GGA before the update request");
        } catch (WzException e) {
            assertEquals(WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getCode(), e.getCode());
        }
        // The update runs asynchronously: it fetches the config, asks for an account and uploads
        // the track, and the outcome is reported through onStatusChanaged.
        client.requestRtcmUpdate(this, 30.5, 114.25, null);
        Wait.until("the refusal", () -> statuses.contains(WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT.getCode()));
        assertEquals("dev-r", server.received("config.getConfigByAllConditions").get(0).get("deviceId"));
        assertEquals("dev-r", server.received("sdk.acquireDsk").get(0).get("deviceId"));
        // A NO_AVAILABLE_ACCOUNT answer is not retried, so acquireDsk reaches the server exactly
        // once.
        assertEquals("one try: a refusal is final", 1, server.received("sdk.acquireDsk").size());
        Wait.until("the track", () -> !server.received("shadow.uploadTrack").isEmpty());
        Map<String, String> track = server.received("shadow.uploadTrack").get(0);
        assertEquals("ANDROID_RTCM_SDK", JSON.parseObject(track.get("track")).getString("sdkType"));
        // No account was issued, so no NTRIP client is created.
        assertNull("no credential, no stream", client.ntripClient);

        // A LocationService opened with the same app key and device reads the locations the client
        // stored.
        LocationService locations = new LocationService(context, "key-r", "secret", null, "dev-r", WzSdkType.ANDROID_RTCM_SDK);
        // The malformed sentence stores nothing, so only the valid GGA makes the single saved
        // location, at latitude 31.0.
        client.sendGGA("$GPGGA,not a sentence");
        client.sendGGA("$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B");
        Wait.until("the saved location", () -> locations.getLocations().size() == 1);
        WzOutLocation saved = locations.getLocations().get(0);
        assertEquals(31.0, saved.getLatitude(), 1e-9);
        // Extra fields are stored as strings, so the 8 satellites come back as "8".
        assertEquals("8", saved.getExtraMap().get(WzOutLocation.SATELLITES_IN_USE));
        List<String> logs = new CloudLogService(context, "key-r", "secret", null, "dev-r", WzSdkType.ANDROID_RTCM_SDK).getLogs();
        // The cloud log line has the RTCM_SENDGGA code between spaces, which is what the match
        // looks for.
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.contains(" " + CloudLogCode.RTCM_SENDGGA.getCode() + " ")));

        WzRtcmAccount account = client.getRtcmAccount();
        assertEquals("key-r", account.getWzAppkey());
        assertEquals("dev-r", account.getWzDeviceID());
        // With the account refused, the account has an app key and device id but no NTRIP user
        // name.
        assertNull(account.getWzNtripUserName());

        client.removeUpdate(this);
        statuses.clear();
        // Once the listener has been removed, a status sent by notifyStatusChanged no longer
        // reaches it.
        client.notifyStatusChanged(1, "x");
        assertTrue(statuses.isEmpty());
        // After close, requestRtcmUpdate throws ALREADY_CLOSE instead of starting again.
        client.close();
        try {
            client.requestRtcmUpdate(this, 30.5, 114.25, null);
            fail("closed");
        } catch (WzException e) {
            assertEquals(WzRtcmCode.QXWZ_STATUS_RTCM_ALREADY_CLOSE.getCode(), e.getCode());
        }
    }

    @Test
    public void keptFlowsAndRestTrafficAreUploadedThenDeletedAndLogsReachTheServer() throws Exception {
        // Slot 0 is the request body length and slot 1 the response body length of the config
        // call; these are later compared with the uploaded OUT and IN flows.
        long[] restCall = new long[2];
        server.close();
        // The subclass records the sizes but otherwise answers exactly as the base server does.
        server = new PopServer(0) {
            @Override
            protected Response handle(Request request) throws Exception {
                Response answer = super.handle(request);
                if (request.uri.getPath().contains("config.getConfigByAllConditions")) {
                    restCall[0] = request.body.length;
                    restCall[1] = answer.body.length;
                }
                return answer;
            }
        };
        // The replacement server listens on a new port, so the switcher must be pointed at it
        // again.
        WzSdkSwitcher.getInstance().setRest_port(server.getPort());
        ServerConfig config = new ServerConfig();
        // An upload interval of 1 second and a WARN level set both the flow upload timing and the
        // log filter checked below.
        config.setUploadLogSecond(1);
        config.setCloudLogUploadLevel(CloudLogLevel.WARN.getValue());
        ChipDiffDataManager manager = ChipDiffDataManager.getChipDiffDataManager(context, "key-f", "secret", "dev-f",
                42L, WzSdkType.ANDROID_RTCM_SDK, config);
        // Flows for the same station and type are summed: 100 + 20 = 120 for IN_NTRIP.
        manager.saveNetworkFlow("dev-f", "IN_NTRIP", 100, null);
        manager.saveNetworkFlow("dev-f", "IN_NTRIP", 20, null);
        manager.saveNetworkFlow("dev-f", "OUT_NTRIP", 7, null);
        NetworkFlowService flows = new NetworkFlowService(context, "key-f", "secret", null, "dev-f", WzSdkType.ANDROID_RTCM_SDK);
        assertEquals(120, flows.getFlow(42, "IN_NTRIP"));
        // This service is opened for station 7, so its 9 bytes are kept apart from station 42.
        new NetworkFlowService(context, "key-f", "secret", 7L, "dev-f", WzSdkType.ANDROID_RTCM_SDK).saveNetworkFlow("dev-f", "IN_NTRIP", 9, null);
        // The REST call is made with a context, so its traffic is counted as IN (response bytes)
        // and OUT (request bytes) flows.
        PopApiServiceFactory.getInstance(Protocol.REST, "key-f", "secret", "dev-f", context).getServerConfigService()
                .getConfigByAllConditions("dev-f", "key-f", "ANDROID_RTCM_SDK", ServerConfig.class);

        // Advancing the shadow clock by 2 seconds passes the 1-second interval, which starts the
        // upload.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Wait.until("the flow upload", () -> !server.received("shadow.uploadNetworkFlows").isEmpty());
        // After a successful upload, station 42's flows are deleted.
        Wait.until("the deletion", () -> !flows.getStationIds().contains(42L));
        assertEquals("another station's flow is not uploaded, so it is kept", 9, flows.getFlow(7, "IN_NTRIP"));
        String uploaded = server.received("shadow.uploadNetworkFlows").get(0).get("flows");
        // The uploaded array holds IN_NTRIP (120), then OUT_NTRIP, then the REST IN and OUT flows,
        // whose values equal the recorded response and request lengths.
        assertEquals(120, JSON.parseArray(uploaded).getJSONObject(0).getLongValue("flow"));
        assertEquals("OUT_NTRIP", JSON.parseArray(uploaded).getJSONObject(1).getString("type"));
        assertEquals("IN", JSON.parseArray(uploaded).getJSONObject(2).getString("type"));
        assertEquals(restCall[1], JSON.parseArray(uploaded).getJSONObject(2).getLongValue("flow"));
        assertEquals("OUT", JSON.parseArray(uploaded).getJSONObject(3).getString("type"));
        assertEquals(restCall[0], JSON.parseArray(uploaded).getJSONObject(3).getLongValue("flow"));

        // DEBUG is below the configured WARN level, so only the WARN line is stored, ending in "
        // WARN kept".
        manager.saveCloudLog("debug", CloudLogLevel.DEBUG, "dropped", 0);
        manager.saveCloudLog("warn", CloudLogLevel.WARN, "kept", 0);
        List<String> logs = new CloudLogService(context, "key-f", "secret", null, "dev-f", WzSdkType.ANDROID_RTCM_SDK).getLogs();
        assertEquals(1, logs.size());
        assertTrue(logs.get(0), logs.get(0).endsWith(" WARN kept"));
        manager.closeDataManager();
        // With a null config no level filter applies, so even a DEBUG log is stored.
        ChipDiffDataManager unconfigured = ChipDiffDataManager.getChipDiffDataManager(context, "key-n", "secret", "dev-n",
                43L, WzSdkType.ANDROID_RTCM_SDK, null);
        unconfigured.saveCloudLog("debug", CloudLogLevel.DEBUG, "no config, no filter", 0);
        unconfigured.closeDataManager();
        assertTrue(new CloudLogService(context, "key-n", "secret", null, "dev-n", WzSdkType.ANDROID_RTCM_SDK).getLogs().get(0)
                .endsWith(" DEBUG no config, no filter"));

        RtcmLogUploader logUploader = new RtcmLogUploader("key-f", "secret", context);
        // The user id is set directly on the field before addLog, which sends the log as
        // app.addAppLogInfo.
        logUploader.ntripUserId = 5;
        logUploader.addLog("dev-f", "android_warning", "trace", "ANDROID_RTCM_SDK");
        Wait.until("the log upload", () -> !server.received("app.addAppLogInfo").isEmpty());
        assertEquals("trace", JSON.parseObject(server.received("app.addAppLogInfo").get(0).get("log")).getString("logContent"));
        assertFalse("no flow is kept once the manager is closed", flows.getStationIds().contains(42L));
    }

    @Test
    public void aFailedConfigRefetchIsTriedAgain() throws Exception {
        server.close();
        boolean[] down = {true};
        // While down[0] is true, every request throws before the base handler runs, so the first
        // two fetches fail.
        server = new PopServer(0) {
            @Override
            protected Response handle(Request request) throws Exception {
                if (down[0]) {
                    throw new IllegalStateException("down");
                }
                return super.handle(request);
            }
        };
        WzSdkSwitcher.getInstance().setRest_port(server.getPort());
        RtcmClient client = new RtcmClient(context, "key-c", "secret", "dev-c", "phone", null);
        client.fetchServerConfig();
        client.fetchServerConfig();
        down[0] = false;
        client.fetchServerConfig();
        // Exactly one config call is recorded, which shows that the third fetch reached the server
        // once it came back.
        assertEquals("the fallback is not taken for the server's config", 1, server.received("config.getConfigByAllConditions").size());
        client.close();
    }
}
