/*
 * Downloads two speech data files from an OSS bucket into /sdcard/baiduTTS whenever the service is
 * started with an intent. Each file gets its own thread. The thread builds an OSS client and
 * issues an asynchronous get for objectKey followed by the file path. The success callback streams
 * the object into a local file with the same path under the folder. Failures are only logged, and
 * the service gives no other signal of the outcome.
 */
package com.allarix.qqslcloudtest.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadTTsService extends Service {
    /**
     * Settings shared by both downloads. Each object key is objectKey followed by a path from the
     * list, for example "tts" + "/bd_etts_text.dat".
     */
    private String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
    private String keyId = "YOUR_ACCESS_KEY_ID";
    private String KeySecret = "YOUR_ACCESS_KEY_SECRET";
    private String bucketName = "qqsl";
    private String objectKey = "tts";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a restarted service can receive, skips the downloads.
        if (intent != null) {
            final List<String> ttsList = new ArrayList<>();
            ttsList.add("/bd_etts_text.dat");
            ttsList.add("/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat");
            // Each call returns as soon as its thread starts, so both downloads run at the same
            // time.
            for (int i = 0;i<ttsList.size();i++){
                downloadTTs(ttsList.get(i));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadTTs(final String filePath) {

        // The request, the credential provider and the client are all built inside the new thread,
        // one set per file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 构造下载文件请求。
                GetObjectRequest get = new GetObjectRequest(bucketName, objectKey + filePath);
                OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(keyId, KeySecret);
                ClientConfiguration conf = new ClientConfiguration();
                OSS oss = new OSSClient(DownloadTTsService.this, endpoint, credentialProvider, conf);
                oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        // 请求成功。
                        System.out.println("下载apk" + result + "文件长度" + result.getContentLength());
                        InputStream inputStream = result.getObjectContent();
                        byte[] buffer = new byte[2048];
                        int len;
                        FileOutputStream outputStream;
                        try {
                            // Creates the folder if it is missing. The local path keeps the
                            // leading slash, giving for example
                            // "/sdcard/baiduTTS/bd_etts_text.dat".
                            new File("/sdcard/baiduTTS").mkdirs();
                            // Opening the stream replaces any earlier copy of the file.
                            outputStream = new FileOutputStream(new File("/sdcard/baiduTTS" + filePath));

                            // Copies up to 2048 bytes per read until read returns -1 at the end of
                            // the stream.
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                                if ("/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat".equals(filePath)) {

                                }
                            }
                            outputStream.close();
                            inputStream.close();
                        } catch (IOException e) {
                            // On an I/O error the exception is only printed.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常。
                        if (clientException != null) {
                            // 客户端异常，例如网络异常等。
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务端异常。
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }
                    }
                });
            }
        }).start();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it works through startService only.
        return null;
    }
}
