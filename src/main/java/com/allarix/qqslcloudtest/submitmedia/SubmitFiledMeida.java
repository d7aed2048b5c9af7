/*
 * Shows a batch of media files passed in as a JSON array extra, uploads each file not yet at 100
 * percent to an OSS bucket, and returns the names of successful uploads as a JSON array in the
 * "sign" extra with result code 20. onCreate parses the list, counts entries that are already
 * finished, binds FileListAdapter and starts uploadMedias. The SDK callbacks then post messages to
 * handler, which updates the shared counter and list on the main thread and finishes the activity
 * once the count reaches the list size. The back key and the back view only show a wait toast
 * while the batch runs.
 */
package com.allarix.qqslcloudtest.submitmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.custom.SaundProgressBar;
import com.allarix.qqslcloudtest.entity.Files;
import com.allarix.qqslcloudtest.utils.DeviceUtils;
import com.allarix.qqslcloudtest.utils.JsonTools;
import com.allarix.qqslcloudtest.utils.ShowToast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SubmitFiledMeida extends Activity implements View.OnClickListener {

    public LinearLayout backLinearLayout;// 返回键
    public TextView mediaAllNumber, mediaUploadNumber;
    public ListView fileListView;
    public TextView uploadtext;
    public List<Files.File> fileList;
    public FileListAdapter adapter;
    public List<String> fileNameList;
    /**
     * Count of files treated as done: entries already at 100 when the screen opens, plus one for
     * each success or failure message. It is compared with fileList.size() to end the batch.
     */
    public int uploadNumber = 0;
    public String uploadCount;// 上传的第几批多媒体
    /**
     * When this is "industry", uploadMedias builds a shorter object key; any other value adds a
     * fixed path segment and the device MAC. It must not be null.
     */
    public String fileSign;
    private String sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.filelist);
        String files = getIntent().getStringExtra("fileList");
        fileSign = getIntent().getStringExtra("fileSign");
        uploadCount = getIntent().getStringExtra("uploadCount");

        // The extra is a bare JSON array, and wrapping it as the Data field lets JsonTools map it
        // onto Files. For example, "[{...}]" becomes "{'Data':[{...}]}". An empty array makes the
        // get(0) calls below throw, so the caller must pass at least one file.
        files = "{'Data':" + files + "}";
        System.out.println("文件" + files);

        Files fs = JsonTools.getObject(files, Files.class);
        System.out.println("files" + fs.getData().get(0).getFullPath());

        fileList = fs.getData();
        int size = fileList.size();

        fileListView = (ListView) findViewById(R.id.filelist);
        mediaAllNumber = (TextView) findViewById(R.id.mediaAllNumber);
        mediaUploadNumber = (TextView) findViewById(R.id.mediaUploadNumber);

        sign = fileList.get(0).getSign();

        // Entries whose end is already 100 count as uploaded earlier. uploadMedias skips them, so
        // they are counted here to keep the handler's total reachable.
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getEnd() == 100) {
                uploadNumber = uploadNumber + 1;
            }
        }
        sign.equals("element");
        // size counts every entry, including the ones that are already finished.
        mediaAllNumber.setText("第" + uploadCount + "批：共有媒体文件" + size + "个，");
        mediaUploadNumber.setText("已上传" + uploadNumber + "个");

        adapter = new FileListAdapter(fileList);
        fileListView.setAdapter(adapter);

        backLinearLayout = (LinearLayout) findViewById(R.id.back);
        uploadtext = (TextView) findViewById(R.id.uploadtext);
        backLinearLayout.setOnClickListener(this);

        // This has to run before the check below, because it creates fileNameList, which is
        // serialized there. When nothing was uploaded, it serializes as "[]".
        uploadMedias();
        // With every file already uploaded no message arrives, so the batch ends here with no names.
        if (uploadNumber == size) {
            setResult(20, getIntent().putExtra("sign", new Gson().toJson(fileNameList)));
            finish();
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the main thread. what 1 is a progress refresh, what 0 is one file uploaded and what 2
     * one file failed; both count toward completion, but only an uploaded file's name is returned.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Progress callbacks send the activity's own fileList, so this assigns the same
                // list again. The adapter holds that same reference and only needs notifying.
                fileList = (List<Files.File>) msg.obj;
                adapter.notifyDataSetChanged();
            } else if (msg.what == 0 || msg.what == 2) {
                uploadNumber = uploadNumber + 1;
                // For what 0 and 2, obj is the file name taken from getName() when the upload was
                // queued.
                String fname = msg.obj.toString();
                mediaUploadNumber.setText("已上传" + uploadNumber + "个");
                if (msg.what == 0) {
                    fileNameList.add(fname);
                }

                adapter.notifyDataSetChanged();

                // Equality only: if no file needed uploading, no message arrives; onCreate ends the
                // screen then.
                if (uploadNumber == fileList.size()) {
                    // The toast appears only when the caller gave a non-empty batch number;
                    // uploadCount must be non-null here.
                    if (!uploadCount.equals("")) {
                        ShowToast.showToast(SubmitFiledMeida.this, "第" + uploadCount + "批多媒体上传成功", 500);
                    }

                    // The launching intent is reused as the result, so the caller gets its own
                    // extras back plus "sign".
                    Intent returnIntent = getIntent();
                    String jsonText = new Gson().toJson(fileNameList);
                    returnIntent.putExtra("sign", jsonText);

                    setResult(20, returnIntent);
                    finish();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the back view is wired to this listener, and tapping it shows a wait toast instead
        // of leaving.
        switch (v.getId()) {

        case R.id.back:
            ShowToast.showToast(SubmitFiledMeida.this, "正在上传多媒体文件，请稍后...", 500);
            break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 捕捉返回事件按钮
        // Consuming the back key keeps the activity open mid-batch. The result is set only by the
        // handler or by the all-done shortcut in onCreate.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ShowToast.showToast(SubmitFiledMeida.this, "正在上传多媒体文件，请稍后...", 500);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void uploadMedias() {
        // Stores "start" under uploadSign in the "config" preferences before any request is
        // issued; nothing shown here resets it.
        final SharedPreferences.Editor spEditor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        spEditor.putString("uploadSign", "start");
        spEditor.commit();

        // Created fresh on each call. Success names collect here in completion order, not list
        // order.
        fileNameList = new ArrayList<String>();
        DeviceUtils deviceUtils = new DeviceUtils(this);
        final String deviceMac = deviceUtils.getDeviceMac();

        for (int i = 0; i < fileList.size(); i++) {
            // 只上传尚未上传完成的文件
            if (fileList.get(i).getEnd() != 100) {
                System.out.println("标志位" + i);

                final String fileName = fileList.get(i).getName();
                // The callbacks capture index and fileName so that, when they run later, they know
                // which row to update and which name to report.
                final int index = i;

                String fullPath = fileList.get(i).getFullPath();
                String timeNow;

                if (fileSign.equals("industry")) {
                    timeNow = fileList.get(i).getStart() + "/" + fileList.get(i).getLastModifiedDate();
                } else {
                    timeNow = fileList.get(i).getStart() + "/" + "2/21/21B/21B1/" + deviceMac + "/" + fileList.get(i).getLastModifiedDate();
                }

                String Url = "=====>>" + timeNow;
                Log.i("FileListActivity", Url);

                // The first five characters of fullPath are dropped to get the local path that is
                // uploaded, so fullPath needs at least five characters. For example,
                // "abcde/sd/x.jpg" gives "/sd/x.jpg".
                String name = fullPath.substring(5, fullPath.length());

                System.out.println("文件路径" + name);

                System.out.println(timeNow);

                String object = "project/" + timeNow + "/";

                // The key's file name is the text after the last '/', or the whole string when
                // there is none; "/sd/x.jpg" gives "x.jpg".
                String fname = name.substring(name.lastIndexOf('/') + 1);

                object = object + fname;

                // /阿里云
                // 用阿里云SDK的key进行鉴权
                // 新建一个OSSClient
                String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
                OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

                ClientConfiguration conf = new ClientConfiguration();
                // Connect and socket timeouts are each 150 seconds, with up to 20 retries per
                // request.
                conf.setConnectionTimeout(150 * 1000); // 连接超时
                conf.setSocketTimeout(150 * 1000); // socket超时
                conf.setMaxConcurrentRequest(1); // 最大并发请求数
                conf.setMaxErrorRetry(20); // 失败后最大重试次数
                // A new client is built for each pending file, so the single-concurrent-request
                // limit applies per client.
                OSS oss = new OSSClient(getApplicationContext(), endpoint, credentialProvider, conf);
                // 构造上传请求
                final PutObjectRequest put = new PutObjectRequest("qqsl", object, name);
                // 异步上传时可以设置进度回调
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        System.out.println("currentSize:" + currentSize + " totalSize: " + totalSize);

                        // Sizes become whole KB by integer division and are shown as KB below 1024
                        // KB, or as MB with two decimals otherwise. For example, 3,145,728 bytes
                        // is 3072 KB, shown as "3.00MB", while 500,000 bytes is 488 KB, shown as
                        // "488KB".
                        long stotalSize = (totalSize / 1024);
                        long scurrentSize = (currentSize / 1024);

                        String totalSizeStr = stotalSize + "";
                        String currentSizeStr = scurrentSize + "";

                        if (stotalSize < 1024) {
                            totalSizeStr = stotalSize + "KB";
                        } else {
                            DecimalFormat df = new DecimalFormat("#.00");
                            totalSizeStr = df.format(stotalSize / 1024.0) + "MB";
                        }
                        if (scurrentSize < 1024) {
                            currentSizeStr = scurrentSize + "KB";
                        } else {
                            DecimalFormat df = new DecimalFormat("#.00");
                            currentSizeStr = df.format(scurrentSize / 1024.0) + "MB";
                        }

                        Message message = handler.obtainMessage();
                        message.what = 1;

                        // 小于1KB的文件按字节计算进度
                        int prompt = stotalSize > 0 ? (int) ((scurrentSize * 100) / stotalSize)
                                : (totalSize > 0 ? (int) ((currentSize * 100) / totalSize) : 0);

                        // This writes straight into the shared list entry and may reach 100 before
                        // onSuccess arrives, which makes the row show as uploaded.
                        fileList.get(index).setEnd(prompt);
                        fileList.get(index).setSize(currentSizeStr + "/" + totalSizeStr);
                        message.obj = fileList;
                        handler.sendMessage(message);
                    }
                });

                // Each of the two callbacks posts one message, with what 0 or 2, and that message
                // moves uploadNumber toward the total.
                oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Log.d("PutObject", "UploadSuccess");

                        Message message = handler.obtainMessage();
                        message.what = 0;
                        message.obj = fileName;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                        Message message = handler.obtainMessage();
                        // A failed file counts toward completion, but its name is not returned.
                        message.what = 2;
                        message.obj = fileName;

                        handler.sendMessage(message);

                        // 请求异常
                        System.out.println("异常了");
                        // Either exception may be null; both are only printed.
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            System.out.println("ErrorCode" + serviceException.getErrorCode());
                            System.out.println("RequestId" + serviceException.getRequestId());
                            System.out.println("HostId" + serviceException.getHostId());
                            System.out.println("RawMessage" + serviceException.getRawMessage());
                        }
                    }
                });

            }
        }
    }

    /**
     * The adapter reads the same list object as the activity. getItem returns null and getItemId
     * returns 0, so rows are addressed only by position.
     */
    public class FileListAdapter extends BaseAdapter {
        private List<Files.File> fileList;

        public FileListAdapter(List<Files.File> fileList) {
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View mView, ViewGroup arg2) {
            // A recycled row view is reused when one is given, but its child views are looked up
            // again on every call.
            if (mView == null) {
                LayoutInflater mInflater = LayoutInflater.from(SubmitFiledMeida.this);
                mView = mInflater.inflate(R.layout.file, null);
            }

            TextView title = (TextView) mView.findViewById(R.id.filename);
            TextView fileSizeTotal = (TextView) mView.findViewById(R.id.filesizetotal);
            SaundProgressBar progressBar = (SaundProgressBar) mView.findViewById(R.id.progressBar);
            TextView filepercentage = (TextView) mView.findViewById(R.id.filepercentage);
            TextView uploadSign = (TextView) mView.findViewById(R.id.uploadSign);

            // Row status comes from end: 100 means uploaded, 0 means waiting, and anything else
            // means in progress.
            int complete = fileList.get(position).getEnd();
            if (complete == 100) {
                uploadSign.setText("已上传");
            } else if (complete == 0 || complete == 100) {
                uploadSign.setText("等待上传");

            } else {
                uploadSign.setText("正在上传");
            }

            title.setText(fileList.get(position).getName());

            fileSizeTotal.setText(fileList.get(position).getSize());

            progressBar.setProgress(fileList.get(position).getEnd());
            filepercentage.setText(fileList.get(position).getEnd() + "%");

            return mView;
        }
    }
}
