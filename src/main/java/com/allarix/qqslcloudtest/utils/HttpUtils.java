/*
 * Two static helpers fetch an HTTP response body as a string. getJsonString sends a GET through
 * Apache HttpClient and decodes the body with a charset the caller names. postJsonString uses
 * HttpURLConnection with the method the caller names and can write a UTF-8 JSON body, then reads
 * the response as UTF-8 lines. Both print the stack trace and return null on a caught exception,
 * and each releases its connection in a finally block.
 */
package com.allarix.qqslcloudtest.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    /**
     * get请求
     * @param url url
     * @param code 编码格式
     * @return String字符串类型json
     */
    public static String getJsonString(String url, String code) {
        // Stays empty on any non-200 status; a caught exception gives null, as postJsonString does.
        String result="";
        // A new client is built on each call, and its connection manager is shut down in the
        // finally block, so nothing is pooled between calls.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            System.out.println("状态吗"+statusCode);
            if (statusCode==200){
                // The entity is decoded with the given charset name; an unknown name throws
                // UnsupportedEncodingException, which is caught and gives null.
                result=result+ EntityUtils.toString(response.getEntity(),code);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs after the return value is fixed, on success and on every caught exception.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
    /**
     * The method string goes straight to setRequestMethod; "GET" and "POST" (in any case) connect
     * explicitly, and other methods connect when a stream is first requested. Response lines are
     * joined with no separator, so a body "{\n\"a\":1\n}" comes back as "{\"a\":1}".
     */
    public static String postJsonString(String url, String method, String para) {
        StringBuffer bufferRes = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            //通用配置
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            // An unsupported method name throws ProtocolException here, and the general Exception
            // handler below turns it into null.
            connection.setRequestMethod(method);

            if ("GET".equalsIgnoreCase(method))
                connection.connect();
            if ("POST".equalsIgnoreCase(method)) {
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod(method);
                connection.connect();
            }

            if (para != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(para.getBytes("UTF-8"));
                }
            }

            // HttpURLConnection throws IOException here for error statuses (400 and up), so those
            // calls return null, not the error body.
            inputStream = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream, "utf-8");
            BufferedReader reader = new BufferedReader(isr);

            String temp = null;
            bufferRes = new StringBuffer();
            while ((temp = reader.readLine()) != null)
                bufferRes.append(temp);

            // The finally block closes the stream and disconnects again, which also covers the
            // exception paths.
            reader.close();
            isr.close();
            inputStream.close();
            connection.disconnect();

        } catch (ConnectException ce) {
            ce.printStackTrace();
            System.out.println("Application server connection timed out");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("http request error:{}");
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // bufferRes is set here, because every path that skips its creation has already returned
        // null from a catch block.
        return bufferRes.toString();
    }
}
