/*
 * Stand-in for the POP open-API server of the correction service, which can't be had: a loopback
 * HTTPS server that answers the calls the library signs and sends through HttpConnectRequestCallable
 * (POST /<rest|json>/<name>/<keytype>/<appKey>?_sign=..., a gzipped form body, fastjson replies).
 * It keeps what is uploaded, and refuses every acquireDsk: lending an account of the paid service is
 * a licence decision, and this stand-in makes no key.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class PopServer extends LoopbackHttpServer {
    /** The code of the refusal: no account of the service is available for this key. */
    public static final int NO_AVAILABLE_ACCOUNT = 21104;

    private final String defaults;
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    /** What the config answer's Cache-Control: max-age says. */
    public volatile int maxAgeSeconds = 60;

    /** Port 0 takes a free one. The default settings come from stubs/pop-config.json. */
    public PopServer(int port) throws IOException {
        super(port, true);
        defaults = new String(Files.readAllBytes(Paths.get("stubs/pop-config.json")), StandardCharsets.UTF_8);
    }

    /** The settings held for an app key, the defaults until changed. */
    public JSONObject config(String appKey) {
        return configs.computeIfAbsent(appKey, k -> JSON.parseObject(defaults));
    }

    /** The parameters of every call of that name, oldest first. */
    public List<Map<String, String>> received(String name) {
        return received.getOrDefault(name, Collections.emptyList());
    }

    @Override
    protected Response handle(Request request) throws Exception {
        String[] path = request.uri.getPath().split("/");
        String query = request.uri.getRawQuery();
        if (path.length != 5 || query == null || !query.startsWith("_sign=") || query.length() == 6) {
            return json(403, "{\"error_code\":403,\"error_message\":\"unsigned call\"}");
        }
        String name = path[2];
        String appKey = path[4];
        Map<String, String> params = form(request.body);
        switch (name) {
            case "config.getConfigByAllConditions":
                keep(name, params);
                Response config = json(200, "{\"code\":0,\"message\":\"ok\",\"data\":" + config(appKey).toJSONString() + "}");
                String etag = Integer.toHexString(new String(config.body, StandardCharsets.UTF_8).hashCode());
                String seen = request.headers.get("if-none-match");
                if (seen != null && seen.replace("W/", "").replace("\"", "").equals(etag)) {
                    config = new Response(304, null, null);
                }
                config.headers.put("ETag", etag);
                config.headers.put("Cache-Control", "max-age=" + maxAgeSeconds);
                return config;
            case "shadow.uploadTrack":
            case "shadow.uploadNetworkFlows":
            case "app.addAppLogInfo":
                keep(name, params);
                return json(200, "{\"code\":0,\"message\":\"ok\"}");
            case "sdk.acquireDsk":
                keep(name, params);
                return json(200, "{\"code\":" + NO_AVAILABLE_ACCOUNT + ",\"message\":\"no available account\"}");
            default:
                return json(404, "{\"error_code\":404,\"error_message\":\"no such call\"}");
        }
    }

    private void keep(String name, Map<String, String> params) {
        received.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>())).add(params);
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (body.length == 0) {
            return params;
        }
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static Response json(int status, String json) {
        return new Response(status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
