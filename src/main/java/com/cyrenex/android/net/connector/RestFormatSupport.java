/*
 * Encodes a message's params as a URL-encoded form body, gzips it onto the connection stream, and
 * decodes JSON replies with fastjson. Non-string param values are sent as JSON text. A decoded map
 * that holds both error_code and error_message is turned into an exception.
 */
package com.cyrenex.android.net.connector;

import android.text.TextUtils;

import com.cyrenex.android.net.POPMessage;
import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RestFormatSupport implements DataFormatSupport {

	private void write(OutputStream os, byte[] data) throws IOException{
		os.write(data);
	}
	
	@Override
	public void serialize(POPMessage msg, OutputStream os) throws IOException {
		try {
			if(msg.params != null){
				write(os, gzipSendMessage(buildParam(msg)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private byte[] gzipSendMessage(String message) {
		// Empty params build an empty string, so this throws and serialize drops the body.
		if (TextUtils.isEmpty(message))
			throw new NullPointerException("message is null");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream zipout = null;
		try {
			zipout = new GZIPOutputStream(baos);
			// The text is already URL-encoded ASCII, so the platform charset of getBytes() does
			// not change it.
			zipout.write(message.getBytes());
			zipout.flush();
			zipout.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zipout != null)
				try {
					zipout.close();
				} catch (Exception e) {

				}
		}
		return baos.toByteArray();
	}
	
	/**
	 * Builds e.g. "k=a+b&n=%5B1%2C2%5D" for params {k:"a b", n:[1,2]}; order follows the map's
	 * iteration order.
	 */
	private String buildParam(POPMessage msg) throws Exception {
		StringBuilder sb = new StringBuilder();
		StringBuilder ssb = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, Object> entry : msg.params.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
				ssb.append("&");
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			ssb.append(entry.getKey());
			sb.append("=");
			ssb.append("=");

			if (entry.getValue() instanceof String) {
				sb.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
				ssb.append(entry.getValue());
			} else {
				sb.append(URLEncoder.encode(JSON.toJSONString(entry.getValue()), "UTF-8"));
				ssb.append(JSON.toJSONString(entry.getValue()));
			}
		}
		return sb.toString();
	}

	@Override
	public Object deserialize(Class<?> resultType, byte[] out) throws Exception {
		Object jobj = null;
		String result = new String(out, "UTF-8");
		jobj = JSON.parseObject(result, resultType);

		// Only map-shaped results are checked, and both keys must be present to raise the error.
		if(jobj instanceof Map){
            Map<String,Object> resultMap = (Map<String, Object>) jobj;
            Object errorCode = resultMap.get("error_code");
            Object errorMsg = resultMap.get("error_message");
            if(errorCode!=null && errorMsg!=null){
                throw new Exception(errorCode.toString() + " : " + errorMsg.toString());
            }
		}
		return jobj;
	}

	@Override
	public String deserializeErrorMsg(int code, byte[] resultStream)
			throws Exception {
		String result = new String(resultStream, "UTF-8");
		// Reads only the error_message field; a body that is not a JSON object makes parsing
		// throw.
		return JSON.parseObject(result).getString("error_message");
	}
}
