/*
 * Stand-in for Decoder.BASE64Encoder of the old sun.misc.BASE64Decoder.jar, which can't be had: it
 * hands on to java.util.Base64.
 */
package Decoder;

import java.util.Base64;

public class BASE64Encoder {
    /**
     * sun.misc's encoder breaks lines every 76 characters; this one never does.
     */
    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
