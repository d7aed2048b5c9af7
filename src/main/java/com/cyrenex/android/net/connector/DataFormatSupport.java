package com.cyrenex.android.net.connector;

import com.cyrenex.android.net.POPMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * How a POP message goes on the wire and how its answer comes back.
 */
public interface DataFormatSupport {
    /**
     * Writes the message onto the request body.
     */
    void serialize(POPMessage msg, OutputStream os) throws IOException;

    /**
     * Turns the bytes of a response into resultType.
     */
    Object deserialize(Class<?> resultType, byte[] out) throws Exception;

    /**
     * Builds the error text from a failed answer's code and body.
     */
    String deserializeErrorMsg(int code, byte[] resultStream) throws Exception;
}
