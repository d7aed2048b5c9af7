/*
 * Builds a POPMessage for one named call and runs it through HttpConnectRequestCallable on the
 * calling thread, with a callback that stores the body or the exception. The policy, device id and
 * protocol given to the constructor go into every message. After the run, call throws the stored
 * exception or returns the body cast to the requested type.
 */
package com.cyrenex.android.net;

import com.cyrenex.android.net.connector.HttpConnectRequestCallable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends POP messages for one app key and device through HttpConnectRequestCallable and waits for
 * the answer.
 */
public class POPClient {
    private static final String UA = "WzSdk/2.1.7 (Android)";

    public final POPClientPolicy policy;
    final String deviceId;
    private final String protocol;

    public POPClient(POPClientPolicy policy, String deviceId, String protocol) {
        this.policy = policy;
        this.deviceId = deviceId;
        this.protocol = protocol;
    }

    /** A call's parameters from name, value pairs. */
    public static Map<String, Object> params(Object... namesAndValues) {
        // A LinkedHashMap keeps the parameters in the order given. An odd number of arguments
        // makes the last name read past the array and throws ArrayIndexOutOfBoundsException. A
        // name that isn't a String throws ClassCastException.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    /** Calls name with params; cacheKey null means the answer is not cached. */
    public <T> T call(String name, Map<String, Object> params, String cacheKey, Class<T> type) throws Exception {
        POPMessage msg = new POPMessage();
        msg.protocol = protocol;
        msg.name = name;
        msg.params = params;
        msg.policy = policy;
        msg.client = this;
        msg.cacheKey = cacheKey;
        // Any non-null cacheKey selects cache type 1; null gives 0, which means no caching.
        msg.cacheType = cacheKey == null ? 0 : 1;
        // One-element arrays let the anonymous callback hand its result out, since it can only
        // capture effectively final locals.
        final Object[] answer = new Object[1];
        final Exception[] failure = new Exception[1];
        new HttpConnectRequestCallable<T>(msg, type, new FeedbackCallback<T>() {
            @Override
            public void feedbackBody(T body) {
                answer[0] = body;
            }

            @Override
            public void failed(Exception e) {
                failure[0] = e;
            }
        }, UA).call();
        // A recorded failure wins over any body. If neither callback ran, answer stays null and
        // null is returned.
        if (failure[0] != null) {
            throw failure[0];
        }
        // Class.cast throws ClassCastException when the body is not of the requested type.
        return type.cast(answer[0]);
    }
}
