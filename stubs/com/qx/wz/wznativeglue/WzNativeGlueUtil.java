/*
 * Stand-in for the vendor's JNI wrapper around its native signing library, which can't be had.
 * It loads nothing and signs in plain Java: an HMAC-SHA256 over the call's inputs.
 */
package com.qx.wz.wznativeglue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WzNativeGlueUtil {

    public static String getVersion() {
        return "stand-in-1.0";
    }

    public static boolean isLibLoadedSuccess() {
        return true;
    }

    /** Hex HMAC-SHA256, keyed by the secret, over path, the body sorted by name, timestamp and key. */
    public static String buildSignature(String path, Map body, String timestamp, String key, String secret)
            throws Exception {
        StringBuilder text = new StringBuilder(path);
        for (Object entry : new TreeMap<Object, Object>(body).entrySet()) {
            text.append('&').append(entry);
        }
        text.append('&').append(timestamp).append('&').append(key);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
