/*
 * Runs one signed HTTPS POST call as a Callable and hands the outcome to a FeedbackCallback
 * instead of returning it, so call() returns null. When the message asks for caching, call() first
 * tries the CacheManager entry: its meta bytes decode as a CacheDescription (expiry time plus
 * ETag), and its data bytes are read back with Java serialization. If that entry is stale or
 * missing, the request is sent with If-None-Match and the new result is stored. doInvoke opens the
 * connection from buildURLConnection and writes the body through the DataFormatSupport picked by
 * msg.protocol. It then turns the status code into an InvokeResult, while NetworkFlowStat wrappers
 * count the bytes on both streams.
 */
package com.cyrenex.android.net.connector;

import pop.cache.loader.core.base.api.CacheLoader;
import pop.cache.loader.core.base.api.CacheResult;

import com.cyrenex.android.cache.Cache;
import com.cyrenex.android.cache.CacheManager;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.net.FeedbackCallback;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.POPMessage;
import com.alibaba.fastjson.JSON;
import com.qx.wz.wznativeglue.WzNativeGlueUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class HttpConnectRequestCallable<T> implements Callable<T> {
    public static final String LOG_TAG = "POPClient.Http";
    public static final String SYS_PARAM_REF = "_";
    /**
     * Name of the query parameter that carries the request signature, i.e. "_sign".
     */
    public static final String SIGNATURE = SYS_PARAM_REF + "sign";

    /**
     * Protocol name whose requests are sent under the REST path but whose answers are read back as
     * raw text.
     */
    final String ORIGINAL = "original";

	private final POPMessage msg;
	private final Class<T> resultType;
	final String REST = "rest";
	/**
	 * Format registry keyed by msg.protocol; "json" maps to the very same RestFormatSupport
	 * instance as "rest", and an unknown protocol makes doInvoke fail.
	 */
	private static Map<String, DataFormatSupport> formatSupports = new HashMap<String, DataFormatSupport>();
	private final FeedbackCallback<T> mCallback;
	private final String ua;
	static {
		formatSupports.put("rest", new RestFormatSupport());
		formatSupports.put("json", formatSupports.get("rest"));
        formatSupports.put("original", new OriginalFormatSupport());
	}
	public HttpConnectRequestCallable(POPMessage msg, Class<T> resultType,
	                                  FeedbackCallback<T> callback, String ua) {
		this.msg = msg;
		this.resultType = resultType;
		mCallback = callback;
		this.ua = ua;
	}

	/**
	 * Cache metadata kept in Cache.Entry.meta; timeout is an absolute epoch time in milliseconds,
	 * and 0 means no max-age was given, which buildData treats as already expired.
	 */
	static class CacheDescription {
		long timeout;
		String etag;
		
		public CacheDescription(long timeout, String etag) {
			super();
			this.timeout = timeout;
			this.etag = etag;
		}

		/**
		 * Input shorter than 8 bytes leaves timeout 0 and etag null; exactly 8 bytes gives a
		 * timeout with no etag; for example 8 timeout bytes plus "abc" gives an 11-byte input.
		 */
		public CacheDescription(byte[] input) {
			if (input.length  >= 8) {
				for (int i = 0; i < 8; i++) {
					timeout <<= 8;
					timeout |= input[i] & (long)0xFF;
				}
				if (input.length > 8) {
					try {
						etag = new String(input, 8, input.length - 8, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						//impossible
					}
				}
			}
		}
		
		public byte[] toBytes() {
			byte[] result = null;
			if (etag != null) {
				try {
					byte[] data = etag.getBytes("UTF-8");
					result = new byte[8 + data.length];
					// The etag starts at offset 8 so the first eight bytes stay free for the
					// timeout written below.
					System.arraycopy(data, 0, result, 8, data.length);
				} catch (UnsupportedEncodingException e) {
					//ignore
				}
			}
			if (result == null) {
				result = new byte[8];
			}
			// the first 8 bytes hold the timeout, big-endian
			for (int i = 0; i < 8; i++) {
				// Shift runs 56, 48 ... 0 as i goes 0 to 7, so timeout 1 becomes seven zero bytes
				// followed by 0x01, which the byte[] constructor reads back unchanged.
				result[i] = (byte) (0xFF & (this.timeout >> (64 - ((i+1) << 3))));
			}
			return result;
		}
	}

    /**
     * Carries the outcome of one request instead of throwing, so each caller decides whether an
     * exception goes to the callback or is rethrown.
     */
    static class InvokeResult {
        Exception exception;
        boolean notModified;
        Object result;
        CacheDescription cacheDescription;

        private InvokeResult() {}
    }
	/**
	 * cacheKey is null for uncached calls, and then no CacheDescription is built; cache is the
	 * previous entry whose ETag, if any, is sent for revalidation.
	 */
	private InvokeResult doInvoke(String cacheKey, Cache.Entry cache) throws Exception{
        InvokeResult result = new InvokeResult();

		HttpURLConnection conn = null;

        InputStream is = null;
        OutputStream os = null;
        try {
            conn = buildURLConnection();

            // Only a stored entry with a non-empty etag adds the conditional header; a new entry
            // or one stored without an ETag sends a plain request.
            if (cache != null && cache.meta != null) {
                CacheDescription cacheDescription = new CacheDescription(cache.meta);
                if (cacheDescription.etag != null && cacheDescription.etag.length() > 0) {
                    conn.addRequestProperty("If-None-Match", "W/\"" + cacheDescription.etag + "\"");
                }
            }

            conn.connect();

            // The body must be written after connect(); every byte written passes through the
            // counting wrapper, which logs the total when the stream closes.
            os = new BufferedOutputStream(new NetworkFlowStat.OutputStreamWrapper(conn.getOutputStream()));

            DataFormatSupport formatSupport = formatSupports.get(msg.protocol);
            if (formatSupport == null) {
                // Thrown inside the try, so it comes back as result.exception wrapped in a
                // RuntimeException.
                throw new IllegalArgumentException("Unsport Data Format: " + msg.protocol);
            }

            formatSupport.serialize(this.msg, os);
            os.flush();
            Ulog.d(LOG_TAG, "StatusCode: " + conn.getResponseCode());
            // The response code is read after the body is flushed; reading it sends the request
            // and waits for the reply.
            int errCode = conn.getResponseCode();
            byte[] out = null;
            switch (errCode) {
                case HttpURLConnection.HTTP_OK:
                    Map<String, List<String>> _headers = conn.getHeaderFields();
                    if (cacheKey != null) {
                        List<String> _list = _headers.get("ETag");
                        String _etag = null;
                        if (_list != null && _list.size() > 0) {
                            _etag = _list.get(0);
                        }
                        NetworkFlowStat.countSize(_headers);
                        _list = _headers.get("Cache-Control");
                        long _timeout = 0;
                        String _second = null;
                        if (_list != null && _list.size() > 0) {
                            String _tmp = _list.get(0);
                            // Only the first Cache-Control value counts, and only when it starts
                            // with "max-age="; "max-age=60, public" leaves "60, public", whose
                            // parseInt throws and turns the whole call into an exception.
                            if (_tmp.startsWith("max-age=")) {
                                _second = _tmp.substring(8);
                            }
                        }

                        if (_second != null && _second.length() > 0) {
                            // For "max-age=60" the expiry is now plus 60 * 1000L = 60000 ms; the
                            // long multiplier keeps large second counts from overflowing int.
                            _timeout = System.currentTimeMillis() + Integer.parseInt(_second) * 1000L;
                        }
                        result.cacheDescription = new CacheDescription(_timeout, _etag);
                    }
                    is = new BufferedInputStream(new NetworkFlowStat.InputStreamWrapper(conn.getInputStream()));
                    out = readStream(is);
                    result.result = formatSupport.deserialize(resultType, out);
                    break;
                // A 304 carries no body, so only a fresh expiry is worked out; the caller reuses
                // the old cached data.
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    Ulog.e(LOG_TAG, " http response NOT_MODIFIED");

                    _headers = conn.getHeaderFields();
                    NetworkFlowStat.countSize(_headers);
                    if (cacheKey != null) {
                        String _second = null;
                        List<String> _list = _headers.get("Cache-Control");
                        if (_list != null && _list.size() > 0) {
                            String _tmp = _list.get(0);
                            if (_tmp.startsWith("max-age=")) {
                                _second = _tmp.substring(8);
                            }
                        }
                        long _timeout = 0;
                        if (_second != null && _second.length() > 0) {
                            _timeout = System.currentTimeMillis() + Integer.parseInt(_second) * 1000L;
                        }
                        // No etag is kept from a 304 response.
                        result.cacheDescription = new CacheDescription(_timeout, null);
                    }
                    result.notModified = true;
                    break;
                default:
                    String errorMsg = conn.getHeaderField(null);
                    InputStream ens;
                    try {
                        // HttpURLConnection usually throws here for error statuses, so errorMsg
                        // then keeps the value read from getHeaderField(null).
                        ens = conn.getInputStream();
                    } catch (IOException e) {
                        ens = null;
                        Ulog.e(LOG_TAG, e.getMessage() + "");
                    }
                    // The error body replaces errorMsg only when bytes are already available; the
                    // format's deserializeErrorMsg pulls its error_message field.
                    if(ens != null && ens.available() >0) {
                        ens = new NetworkFlowStat.InputStreamWrapper(ens);
                        errorMsg = formatSupport.deserializeErrorMsg(errCode, readStream(ens));
                    }
                    // 404 and 509 are delivered as a success whose body is the made-up JSON
                    // {"code":404} or {"code":509}, parsed into resultType; every other status
                    // becomes an exception.
                    if(errCode == 404 || errCode == 509){
                        String  v = "{\"code\":"+errCode+"}";
                        out = v.getBytes();
                        // a cached call keeps the answer with no max-age, so it is asked again next time
                        result.cacheDescription = new CacheDescription(0, null);
                        result.result = formatSupport.deserialize(resultType, out);
                    }else{
                        result.exception = new IllegalStateException("HTTP_STATUS  " + errCode
                                + " errorMsg: " + errorMsg);
                    }


            }
        }catch(Exception e){
            // Any failure, including stream or parse errors, is kept with its original message and
            // cause rather than thrown.
            result.exception = new RuntimeException(e.getMessage(), e);
        }finally{
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            // Streams are closed before disconnect so the counting wrappers log their totals.
            conn.disconnect();
        }
		return result;
	}

    /**
     * Returns null on any failure, and buildData and call() treat that null as a cache miss.
     */
    private Object readObject(byte[] input){
        ByteArrayInputStream bai = new ByteArrayInputStream(input);
        ObjectInputStream ois = null;
        try{
            ois = new ObjectInputStream(bai);
            return ois.readObject();
        }catch(Exception e){
            return null;
        }finally{
            try{
                bai.close();
                if(ois!=null){
                    ois.close();
                }
            }catch(IOException e){
            }
        }
    }

    @Override
    public T call() throws Exception {
	    try{
	        // Caching needs both a positive cacheType and a cacheKey; otherwise every call goes
	        // straight to the network.
	        if (msg.cacheType > 0 && msg.cacheKey != null) {
	            // Prefixing the device id keeps entries of different devices apart, e.g. device
	            // "d1" and key "weather" give "d1:weather".
	            String cacheKey = msg.deviceId() + ":" + msg.cacheKey;
	            final int cacheType = msg.cacheType;
	            CacheLoader loader = new CacheLoader() {

                    @Override
                    public Object buildData(Cache.Entry cache) {
                        // refreshCache forces a miss, so a network call is made even for an
                        // unexpired entry.
                        if(msg.policy.refreshCache)
                            return null;
                        if (cache != null && cache.meta != null && cache.data != null) {
                            CacheDescription cd = new CacheDescription(cache.meta);
                            // A zero timeout (no max-age) or a past one counts as expired.
                            if (cd.timeout > 0 && cd.timeout > System.currentTimeMillis()) {
                                return readObject(cache.data);
                            }
                        }
                        return null;
                    }

                    @Override
                    public CacheResult loadAndBuildCache(String cacheKey, Cache.Entry oldEntry) throws Exception {
                        // The old entry is passed along so its ETag can be sent and its data
                        // reused on a 304.
                        InvokeResult result = doInvoke(cacheKey, oldEntry);

                        if(result.exception!=null){
                            // Rethrown so call() reports it through mCallback.failed.
                            throw result.exception;
                        }else{
                            CacheResult cacheResult = new CacheResult();
                            if (result.notModified) {
                                cacheResult.value = (T)readObject(oldEntry.data);
                                cacheResult.entry = new Cache.Entry();
                                cacheResult.entry.data = oldEntry.data;
                                cacheResult.entry.meta = oldEntry.meta;
                            } else {
                                ByteArrayOutputStream baos =  new ByteArrayOutputStream();
                                // The result must be Java-serializable; otherwise writeObject
                                // throws and the call fails instead of being cached.
                                ObjectOutputStream oos = new ObjectOutputStream(baos);
                                try{
                                    oos.writeObject(result.result);
                                    cacheResult.value = (T)result.result;
                                    cacheResult.entry = new Cache.Entry();
                                    cacheResult.entry.data = baos.toByteArray();
                                    // cacheKey is non-null on this path, so doInvoke has always
                                    // filled cacheDescription on a 200 or a 404/509 result.
                                    cacheResult.entry.meta = result.cacheDescription.toBytes();
                                }finally{
                                    baos.close();
                                    baos.close();
                                }
                            }
                            return cacheResult;
                        }
                    }
                };
	            Cache.Entry cache = CacheManager.get(cacheKey);
                T obj = null;
	            if (cache != null) {
                    obj = (T)loader.buildData(cache);
                    if(obj == null) {
                        // The stale entry is dropped from the manager, but the local copy still
                        // feeds the ETag and the 304 reuse.
                        CacheManager.invalidate(cacheKey, cacheType);
                        //invalid,but set old cache enabling fallback
                        CacheResult r = loader.loadAndBuildCache(cacheKey, cache);
                        if(r!=null){
                            cache = r.entry;
                            obj = (T)r.value;
                            CacheManager.put(cacheKey, cache.data, cache.meta, cacheType);
                        }
                    }
	            }else{
                    CacheResult r = loader.loadAndBuildCache(cacheKey, null);
                    if(r!=null){
                        cache = r.entry;
                        obj = (T)r.value;
                        CacheManager.put(cacheKey, cache.data, cache.meta, cacheType);
					}
	            }
                // Only the success path reports here; exceptions thrown above reach
                // mCallback.failed in the outer catch.
                mCallback.feedbackBody(obj);
	        } else {
	        	// Uncached call: no key and no old entry, so no conditional header and nothing is
	        	// stored.
	        	InvokeResult r = doInvoke(null, null);
	            if (r.exception != null) {
	                mCallback.failed(r.exception);
	            } else {
	                mCallback.feedbackBody((T)r.result);
	            }
	        }
	    }catch(Exception e){
	        mCallback.failed(e);
        }
        return null;
    }

	/**
	 * Builds a connection only when both policy and msg.name are set; otherwise it returns null.
	 */
	private HttpURLConnection buildURLConnection() throws IOException {
		HttpURLConnection conn = null;
		POPClientPolicy policy = this.msg.policy;

		String name = this.msg.name;
		if (policy != null && name != null) {
			if (policy.serverHost == null) {
				throw new IllegalArgumentException("Server Host cannot be null");
			}
			if (policy.serverHost.indexOf("://") > 0) {
				throw new IllegalArgumentException("Server Host is wrong: " + policy.serverHost);
			}
			// "original" is sent under the REST path, e.g. "/rest/name/keytype/appKey"; other
			// protocols use their own name.
			String format = ORIGINAL.equals(this.msg.protocol) ? REST : this.msg.protocol;
			String appKey = policy.appKey == null ? this.msg.client.policy.appKey : policy.appKey;
			String url = "/" + format + "/" + name + "/" + policy.keytype + "/" + appKey;

            // The same timestamp goes into the signature and the wz-acs-timestamp header, so both
            // must come from this one value.
            String timestamp = String.valueOf(new Date().getTime());
            try {
                // The signature covers the path, the params turned into strings, the timestamp,
                // appKey and appSecret; if signing throws, the error is logged and the URL is used
                // without _sign.
                url = url + "?" + SIGNATURE + "=" + WzNativeGlueUtil.buildSignature(url, convertMapValue(this.msg.params), timestamp, appKey, policy.appSecret);
            }catch(Exception e){
                Ulog.e(LOG_TAG, "SecurityUtil.buildSignature", e);
            }

            url = "https://" + (policy.serverHost == null ? this.msg.client.policy.serverHost : policy.serverHost)
                    + ":" + (policy.port <= 0 ? this.msg.client.policy.port : policy.port) + url;

            Ulog.d(LOG_TAG,url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setReadTimeout(policy.readTimeout);
            conn.setConnectTimeout(policy.connTimeout);
            // Matches the gzip-compressed form body that RestFormatSupport writes.
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("User-Agent",ua);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("wz-acs-method", "sdk");
            conn.setRequestProperty("wz-acs-timestamp", timestamp);
            conn.setRequestMethod("POST");
		}
		return conn;
	}

	private void writeStream(OutputStream os){
		
	}
	
	/**
	 * Reads to end of stream and closes it; returns null on any read error, which makes
	 * deserialize fail.
	 */
	private byte[] readStream(InputStream is){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) >= 0) {
				baos.write(buf, 0, len);
			}
			return baos.toByteArray();
		}catch(Exception e){
			return null;
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(baos != null){
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Non-string values are turned into JSON text so the signature sees the same strings the form
     * body sends; null or empty input gives an empty map.
     */
    private Map<String,String> convertMapValue(Map<String,Object> input){
        Map<String,String> output = new HashMap<String, String>();
        if(input!=null && !input.isEmpty()) {
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                Object v = entry.getValue();
                if (!(v instanceof String)) {
                    v = JSON.toJSONString(v);
                }
                output.put(entry.getKey(), (String) v);
            }
        }
        return output;
    }

}
