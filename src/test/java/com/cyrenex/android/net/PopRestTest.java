/*
 * Runs POP REST calls against a local PopServer that records each call's parameters by call name.
 * The first test sends a signed call through HttpConnectRequestCallable and checks three outcomes:
 * a typed answer, a 403 reported as a failure, and a 404 delivered as a result code. The second
 * test exercises POPClient's answer cache, covering max-age reuse, 304 revalidation and a changed
 * answer. The third test drives each service of PopApiServiceFactory end to end. Every test starts
 * a fresh server and points WzSdkSwitcher at its port.
 */
package com.cyrenex.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.net.connector.HttpConnectRequestCallable;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.SdkLogInfo;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.dto.Track;
import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.pop.rpc.result.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import standin.PopServer;

@RunWith(RobolectricTestRunner.class)
public class PopRestTest {
    private PopServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports; the REST host and
        // port in WzSdkSwitcher are set so that factory-built services reach this server.
        server = new PopServer(0);
        WzSdkSwitcher.getInstance().setRest_host("127.0.0.1");
        WzSdkSwitcher.getInstance().setRest_port(server.getPort());
    }

    @After
    public void stopServer() {
        // The server is closed after each test so that the next test's server starts with no
        // recorded calls.
        server.close();
    }

    /**
     * Builds a client for the local server with the given app key and the fixed secret "secret";
     * the device id is "dev-1".
     */
    private POPClient client(String appKey) {
        POPClientPolicy policy = new POPClientPolicy();
        policy.serverHost = "127.0.0.1";
        policy.port = server.getPort();
        policy.appKey = appKey;
        policy.appSecret = "secret";
        return new POPClient(policy, "dev-1", "rest");
    }

    @Test
    public void aSignedCallCarriesItsParamsAndItsAnswerComesBackTyped() throws Exception {
        POPMessage msg = new POPMessage();
        msg.name = "shadow.uploadTrack";
        msg.client = client("key-1");
        msg.policy = msg.client.policy;
        // POPClient.params takes alternating keys and values; the note contains non-ASCII text and
        // '&', to show that parameter encoding keeps them intact.
        msg.params = POPClient.params("track", new Track("key-1", "dev-1", 7, 1000, "ANDROID_RTCM_SDK",
                "2.1.7", "Android", "15", "phone", null, "{}"), "note", "中文 & more");
        // Slot 0 receives the parsed body and slot 1 the failure; an array is used because the
        // anonymous callback cannot assign to a local variable.
        final Object[] got = new Object[2];
        FeedbackCallback<Result> callback = new FeedbackCallback<Result>() {
            @Override
            public void feedbackBody(Result body) {
                got[0] = body;
            }

            @Override
            public void failed(Exception e) {
                got[1] = e;
            }
        };
        // call() runs in this thread, so the callback has already fired when the assertions run.
        new HttpConnectRequestCallable<Result>(msg, Result.class, callback, "test").call();
        assertNull(got[1]);
        assertEquals(0, ((Result) got[0]).getCode());
        Map<String, String> params = server.received("shadow.uploadTrack").get(0);
        assertEquals("中文 & more", params.get("note"));
        // The Track object reaches the server as a JSON string parameter, and its trackId of 7
        // survives the round trip.
        assertEquals(7L, JSON.parseObject(params.get("track")).getLongValue("trackId"));

        // The server answers a name containing '/' with 403, which arrives through failed() with
        // "HTTP_STATUS  403" (two spaces) in the message.
        msg.name = "not/a-call";
        got[0] = null;
        new HttpConnectRequestCallable<Result>(msg, Result.class, callback, "test").call();
        assertNull(got[0]);
        assertTrue(String.valueOf(got[1]), ((Exception) got[1]).getMessage().contains("HTTP_STATUS  403"));

        // An unknown call name gets a 404, which arrives through feedbackBody as a Result with
        // code 404, not as a failure.
        msg.name = "no.such.call";
        got[1] = null;
        new HttpConnectRequestCallable<Result>(msg, Result.class, callback, "test").call();
        assertEquals("404 comes back as a code", 404, ((Result) got[0]).getCode());
    }

    @Test
    public void configAnswersAreCachedForMaxAgeAndKeptOn304() throws Exception {
        POPClient client = client("key-cache");
        // With a max-age of 60 seconds, the second identical call is served from the cache, so the
        // server sees only one request.
        server.maxAgeSeconds = 60;
        Result first = client.call("config.getConfigByAllConditions", POPClient.params("appKey", "key-cache"), "c1", Result.class);
        Result second = client.call("config.getConfigByAllConditions", POPClient.params("appKey", "key-cache"), "c1", Result.class);
        assertEquals(1, server.received("config.getConfigByAllConditions").size());
        assertEquals(JSON.toJSONString(first.getData()), JSON.toJSONString(second.getData()));

        // With max-age 0, the "c2" calls revalidate every time; the server counts 1 + 2 = 3
        // requests, and the 304 answer keeps the cached body, whose default userSetGGATime is 120.
        server.maxAgeSeconds = 0;
        client.call("config.getConfigByAllConditions", POPClient.params("appKey", "key-cache"), "c2", Result.class);
        Result notModified = client.call("config.getConfigByAllConditions", POPClient.params("appKey", "key-cache"), "c2", Result.class);
        assertEquals(3, server.received("config.getConfigByAllConditions").size());
        assertEquals(120, ((com.alibaba.fastjson.JSONObject) notModified.getData()).getIntValue("userSetGGATime"));

        // Once the stored config changes, revalidation returns the new body, so 30 replaces the
        // cached 120.
        server.config("key-cache").put("userSetGGATime", 30);
        Result changed = client.call("config.getConfigByAllConditions", POPClient.params("appKey", "key-cache"), "c2", Result.class);
        assertEquals(30, ((com.alibaba.fastjson.JSONObject) changed.getData()).getIntValue("userSetGGATime"));
        // A 404 on a call that goes through the cache also comes back as a result code.
        assertEquals("a cached call's 404 comes back as a code", 404, client.call("no.such.call", POPClient.params(), "c3", Result.class).getCode());
    }

    @Test
    public void eachServiceCallReachesTheServerAndItsAnswerTheCaller() throws Exception {
        server.config("key-2").put("uploadLogSecond", 5);
        // The REST protocol sends every service call through the host and port set in startServer;
        // no context is passed here.
        PopApiServiceFactory factory = PopApiServiceFactory.getInstance(Protocol.REST, "key-2", "secret", "dev-2", null);
        ServerConfig config = factory.getServerConfigService()
                .getConfigByAllConditions("dev-2", "key-2", "ANDROID_RTCM_SDK", ServerConfig.class);
        assertEquals(5, config.getUploadLogSecond());
        // The server fills settings that were never set with defaults, so userSetGGATime is 120
        // while uploadLogSecond is the 5 put above.
        assertEquals(120, config.getUserSetGGATime());

        assertEquals(0, factory.getShadowService().uploadTrack(new Track("key-2", "dev-2", 9, 1, "ANDROID_RTCM_SDK",
                "2.1.7", "Android", "15", "phone", null, null)).getCode());
        SdkLogInfo log = new SdkLogInfo();
        log.setLogContent("hello");
        assertEquals(0, factory.getAppService().addAppLogInfo(log).getCode());
        assertEquals(0, factory.getShadowService().uploadNetworkFlows(Arrays.asList(
                new NetworkFlow("key-2", "dev-2", 9, 1, "IN_NTRIP", 321, null))).getCode());
        assertEquals("hello", JSON.parseObject(server.received("app.addAppLogInfo").get(0).get("log")).getString("logContent"));
        assertEquals(321, JSON.parseArray(server.received("shadow.uploadNetworkFlows").get(0).get("flows"))
                .getJSONObject(0).getLongValue("flow"));

        // The server has no account to hand out, so acquireDsk returns the NO_AVAILABLE_ACCOUNT
        // code with null data rather than throwing.
        NtripAccountResult refused = factory.getSdkService().acquireDsk("dev-2", "phone");
        assertEquals(PopServer.NO_AVAILABLE_ACCOUNT, refused.getCode());
        assertNull(refused.getData());
        assertEquals("dev-2", server.received("sdk.acquireDsk").get(0).get("deviceId"));
    }
}
