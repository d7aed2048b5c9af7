/*
 * Downloads the app's APK from an OSS bucket to /sdcard/update/qqslCloudtest.apk, shows progress
 * in a notification, then opens the package installer. onStartCommand builds the notification,
 * sets apkFile and starts the download, in that order, because the download writes to apkFile and
 * the handler updates notif. The download callback sends percentages to the handler. At 100 the
 * handler clears the downloading flag, updates preferences and the notification, launches the
 * install and stops the service. A read, write or request failure goes to downloadFailed instead.
 */
package com.allarix.qqslcloudtest.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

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
import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/*
 *下载更新版本工程
 */
public class UpdateService extends Service {
    private String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
    private String keyId = "YOUR_ACCESS_KEY_ID";
    private String KeySecret = "YOUR_ACCESS_KEY_SECRET";
    private String bucketName = "qqsl";
    private String objectKey = "水利云测.apk";
    /**
     * Set by CreatNotification and used by the handler and by downloadFailed.
     */
    private Notification notif;
    private PendingIntent pendingIntent;
    private NotificationManager manager;
    private File apkFile;
    /**
     * Inputs to the percentage: the total comes from the response, and the current size grows with
     * each chunk written.
     */
    private long fileTotalSize;
    private long fileCurrentSize;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor ;
    /**
     * A field handler built on the main thread, where services are created, so progress sent from
     * the download callback is applied to the notification there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 carries a percentage in arg1; any other what is ignored.
            if (msg.what == 0) {
                notif.contentView.setTextViewText(R.id.notificationPercent, msg.arg1 + "%");
                notif.contentView.setProgressBar(R.id.notificationProgress, 100, msg.arg1, false);
                manager.notify(0, notif);
                // Exactly 100 marks completion. The preferences "welcome" false and "isFirstIn"
                // true are committed before the install starts.
                if (msg.arg1 == 100) {
                    Control.getInstance().setDownLoadingAPK(false);
                    editor.putBoolean("welcome", false);
                    editor.putBoolean("isFirstIn", true);
                    editor.commit();
                    notif.contentView.setTextViewText(R.id.notificationTitle, "下载完成");
                    Intent intent = getFileIntent(apkFile);
                    // Tapping the finished notification fires the same install intent, and
                    // FLAG_AUTO_CANCEL removes the notification on that tap.
                    pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
                    notif.contentIntent = pendingIntent;
                    notif.flags |= Notification.FLAG_AUTO_CANCEL;
                    manager.notify(0, notif);
                    installApk(apkFile,getApplicationContext());
                    stopSelf();
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a restarted service can receive, skips the whole download.
        if (intent != null) {
            sp = getSharedPreferences("config", MODE_PRIVATE);
            editor = sp.edit();
            CreatNotification();
            saveFile();
            DownloadApk();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * 创建通知栏
     */
    public void CreatNotification() {
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notif = new Notification();
        notif.icon = R.mipmap.qqsl;
        notif.tickerText = "水利云测下载...";
        // Custom layout whose percent, progress-bar and title views the handler fills in.
        notif.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
        manager.notify(0, notif);
    }

    /*
     *存储apk
     */
    public void saveFile() {
        // mkdir creates only the last folder. apkFile is assigned whether or not that folder
        // already existed.
        File file = new File("/sdcard/update");
        if (!file.exists()) {
            file.mkdir();
        }
        apkFile = new File("/sdcard/update/qqslCloudtest.apk");
    }

    /*
     *下载APK方法
     */
    public void DownloadApk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 构造下载文件请求。
                GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
                OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(keyId, KeySecret);
                ClientConfiguration conf = new ClientConfiguration();
                OSS oss = new OSSClient(UpdateService.this, endpoint, credentialProvider, conf);
                oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        // 请求成功。
                        System.out.println("下载apk" + result + "文件长度" + result.getContentLength());
                        // The content length is the divisor for every percentage computed below.
                        fileTotalSize = result.getContentLength();
                        InputStream inputStream = result.getObjectContent();
                        byte[] buffer = new byte[2048];
                        int len;
                        int i = 0;
                        // try-with-resources closes both streams whether the copy finishes or
                        // throws.
                        try (FileOutputStream outputStream = new FileOutputStream(apkFile); InputStream in = inputStream) {
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                                fileCurrentSize += len;
                                // Integer percentage of bytes written: with a total of 4,194,304,
                                // after 1,048,576 bytes pro is 104,857,600 / 4,194,304 = 25.
                                int pro = (int) (fileCurrentSize * 100 / fileTotalSize);
                                System.out.println("当前下载量" + fileCurrentSize);
                                // i counts reads. The first message goes out on read 513 and later
                                // ones every 512 reads, while pro == 100 always forces the final
                                // message that the handler needs to finish.
                                if (i >= 512 || pro == 100) {
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.arg1 = pro;
                                    i = 0;
                                    handler.sendMessage(msg);
                                }
                                i++;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A read or write error ends the same way as a failed request.
                            downloadFailed();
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
                        downloadFailed();
                    }
                });
            }
        }).start();
    }

    /** A failed download ends as a finished one would: the flag, the notification and the service. */
    private void downloadFailed() {
        Control.getInstance().setDownLoadingAPK(false);
        manager.cancel(0);
        stopSelf();
    }

    public void installApk(File file, Context context) {
        Intent intent = getFileIntent(file);
        context.startActivity(intent);
    }

    /**
     * 获取安装apk的Intent
     */
    public Intent getFileIntent(File file) {
        // Builds a file URI for the APK with the type from getMIMEType. FLAG_ACTIVITY_NEW_TASK is
        // required because the intent is started from a service context rather than an activity.
        Uri uri = Uri.fromFile(file);
        String type = getMIMEType(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        String version = getVersionName(UpdateService.this);
        // When the installed version name is "3.9.9", the current time in milliseconds is stored
        // as "updateTime". This runs each time the intent is built, which happens twice at
        // completion: once for the notification and once for installApk.
        if("3.9.9".equals(version)){
            editor.putString("updateTime", String.valueOf(new Date().getTime()));
            editor.commit();
        }
        return intent;
    }


    /**
     * 根据文件后缀名获得对应的MIME类型
     */
    public static String getMIMEType(File file) {
        String type = "*/*";
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        String end = fileName.substring(dotIndex + 1, fileName.length());
        if (end.equals("apk")) {
            return "application/vnd.android.package-archive";
        } else {
            return type;
        }
    }

    /**
     * 获取本地版本号
     */
    public String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        // Returns null when the package lookup fails, which makes the "3.9.9" comparison false.
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Unbindable; the update runs only through startService.
        return null;
    }
}
