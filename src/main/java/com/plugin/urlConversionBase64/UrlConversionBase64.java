/*
 * Downloads the content at a URL and returns it to JavaScript as a Base64 data URI. execute takes
 * the URL string from the first argument. urlConversionBase64 fetches it with an HTTP GET and a
 * five-second connect timeout, and readInputStream collects the body. The bytes are then encoded
 * and sent through the callback with a "data:img/jpg;base64," prefix.
 */
package com.plugin.urlConversionBase64;

import Decoder.BASE64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UrlConversionBase64 extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("urlConversionBase64")) {
            String imageURL = args.getString(0);
            this.urlConversionBase64(imageURL,  callbackContext);
            return true;
        }
        return false;
    }

    private void urlConversionBase64(String message, CallbackContext callbackContext) {
        // Null or empty input goes straight to the error callback without a request.
        if (message != null && message.length() > 0) {
            byte[] b = null;
            try{
                URL url = new URL(message);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5 *1000);
                InputStream inStream = conn.getInputStream();
                b = readInputStream(inStream);
                inStream.read(b);

                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // b stays null when opening the connection or reading fails before readInputStream
            // returns, and that case is reported as an error naming the URL.
            if (b == null) {
                callbackContext.error("Could not read " + message);
                return;
            }

            BASE64Encoder base64 = new BASE64Encoder();
            String imgBase64 = base64.encode(b);
            callbackContext.success("data:img/jpg;base64,"+imgBase64);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it; an empty body
     * yields an empty array.
     */
    public static byte[] readInputStream(InputStream inStream) throws Exception{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len=inStream.read(buffer)) != -1){
            outputStream.write(buffer, 0, len);
        }
        inStream.close();

        return outputStream.toByteArray();
    }
}
