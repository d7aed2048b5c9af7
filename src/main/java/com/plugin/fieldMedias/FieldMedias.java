/*
 * Lists the names of media files stored directly under one folder of an object-storage bucket and
 * returns them to the page as a JSON array string. execute takes a two-element array argument,
 * bucket name then folder key, stores both in fields and calls fieldMedias. That method builds a
 * client, requests an object listing filtered by the folder prefix, and blocks until the
 * completion callback has answered the page with the names or an empty error. mediaNameList is
 * shared across calls and is emptied after each successful reply.
 */
package com.plugin.fieldMedias;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FieldMedias extends CordovaPlugin {
    private CallbackContext callbackContext;
    private String bucketName;
    private String objectKey;
    private List<String> mediaNameList = new ArrayList<>();
    private Gson gson = new Gson();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("fieldMedias")){
            // Expects args[0] to be an array such as ["bucket", "a/b"]: index 0 is the bucket,
            // index 1 the folder key used both as prefix and for exact matching.
            JSONArray jsonArray = args.optJSONArray(0);
            bucketName = jsonArray.getString(0);
            objectKey = jsonArray.getString(1);
            fieldMedias();
            return true;
        }else{
            return false;
        }
    }

    private void fieldMedias() {
        ListObjectsRequest requester = new ListObjectsRequest(bucketName);
        // The prefix narrows the listing but still matches deeper keys and siblings such as
        // "a/bc/x.jpg", hence the exact parent check in onSuccess.
        requester.setPrefix(objectKey);
        OSSPlainTextAKSKCredentialProvider credentialProvider =
                new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，默认15秒
        conf.setSocketTimeout(15 * 1000); // Socket超时，默认15秒
        conf.setMaxConcurrentRequest(1); // 最大并发请求书，默认5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，默认2次
        // A new client is built on every call, bound to the fixed endpoint with the plain-text
        // credential provider and the settings above.
        OSSClient ossClient = new OSSClient(cordova.getActivity(), "https://oss-cn-hangzhou.aliyuncs.com", credentialProvider, conf);

        // waitUntilFinished makes fieldMedias block until one of the two callbacks has run, so
        // execute returns only after the page has been answered.
        ossClient.asyncListObjects(requester, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {

            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                for (int i = 0; i < result.getObjectSummaries().size(); i++) {
                    String key = result.getObjectSummaries().get(i).getKey();
                    // Splits each key at its last slash: "a/b/c.jpg" gives name "c.jpg" and parent
                    // "a/b", which matches objectKey "a/b" and is kept; "a/b/d/e.jpg" has parent
                    // "a/b/d" and is dropped. A key without a slash gets parent "".
                    int slash = key.lastIndexOf("/");
                    String name = key.substring(slash + 1, key.length());
                    String objectKey = slash < 0 ? "" : key.substring(0, slash); //object的key
                    if (FieldMedias.this.objectKey.equals(objectKey)){
                        mediaNameList.add(name);
                    }
                }
                // Serialized as a JSON array of names, such as ["c.jpg"], or [] when nothing
                // matches; clearing afterwards keeps these names out of the next call's reply.
                callbackContext.success(gson.toJson(mediaNameList, ArrayList.class));
                mediaNameList.clear();
            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                Log.d("AyncListObjects", "error!");
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                // Local and service failures alike are only logged, then reported with an empty
                // error message.
                callbackContext.error("");
            }
        }).waitUntilFinished();
    }
}
