/*
 * Lets the user take or pick a photo, crops it to a square avatar, uploads the JPEG through the
 * OSS client and returns it to JavaScript as a Base64 data URI. execute saves userId, role and the
 * callback in fields, then starts either the camera or the gallery picker, unless the permission
 * check opens the permission screen instead. Results come back through onActivityResult by request
 * code: a camera or gallery result goes to crop, and the crop result is uploaded. The fields set
 * in execute must still hold when the asynchronous upload callback runs, since they build the
 * object key and answer the call.
 */
package com.plugin.userAvatars;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.allarix.qqslcloudtest.dynamicpermissions.CheckPermission;
import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class UserAvatars extends CordovaPlugin {
    private CheckPermission checkPermission;
    private File tempFile;
    private String userId;
    private String role;
    private  CallbackContext callbackContext;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        checkPermission = new CheckPermission(cordova.getActivity());
        // For both actions the first argument must be an array of [userId, role]; these two values
        // later form the upload key.
        JSONArray jsonArray = args.optJSONArray(0);
        userId = jsonArray.getString(0);
        role = jsonArray.getString(1);
        if (action.equals("takingPictures")) {
            this.takingPictures();
            return true;
        } else if (action.equals("photoAlbum")) {
            this.photoAlbum();
            return true;
        }
        return false;
    }

    private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * These request codes route onActivityResult: PHOTO for the camera, TAKE for the gallery pick
     * and CUT for the crop screen.
     */
    private static final int PHOTO = 1;//拍照
    private static final int TAKE = 2;
    private static final int CUT = 3;//裁剪
    private static String[] PERMISSION = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA

    };
    private static final int REQUEST_CODE = 0; // 请求码

    /**
     * 照相
     */
    private void takingPictures() {
        // When permissionSet returns true for these permissions, only the permission screen is
        // opened and no capture starts in this call.
        if(checkPermission.permissionSet(PERMISSION)){
            startPermissionActivity();
        }else{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is told to write to temp_photo.jpg in external storage only when storage
            // is mounted; otherwise the intent carries no output target.
            if (hasSdcard()) {
                // From Android N on, a file Uri cannot be handed to another app, so a FileProvider
                // content Uri is used with read and write grants for the camera app.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(cordova.getActivity(),"com.allarix.qqslcloudtest.fileprovider",
                            new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }else{
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                    PHOTO_FILE_NAME)));
                }

            }
            cordova.startActivityForResult(this,intent,PHOTO);
        }

    }
    private void startPermissionActivity() {
        PermissionActivity.startActivityForResult(cordova.getActivity(),
                REQUEST_CODE, PERMISSION);
    }
    private void photoAlbum() {
        if(checkPermission.permissionSet(PERMISSION)){
            startPermissionActivity();
        }else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");// 相片类型
            cordova.startActivityForResult(this,intent,TAKE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == TAKE) {
            // A cancelled pick returns no intent, and the method then returns before calling
            // super.
            if (intent == null) {
                return;
            }
            Uri uri = intent.getData();
            this.crop(uri);
            System.out.println("====>>"+uri);
        } else if (requestCode == PHOTO) {
            if (hasSdcard()) {
                // Rebuilds the same temp file path the camera wrote to, and crops it with the same
                // Uri scheme choice made in takingPictures.
                tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                if(resultCode == Activity.RESULT_OK && tempFile.exists()){
                    //对照相裁剪处理
                    this.crop(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(cordova.getActivity(),
                            "com.allarix.qqslcloudtest.fileprovider", tempFile) : Uri.fromFile(tempFile));
                }

            } else {
                Toast.makeText(cordova.getActivity(), "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == CUT) {
            // The crop screen returns the image in the "data" extra because crop sets return-data
            // to true.
            if (intent != null && intent.getParcelableExtra("data") != null) {
                Bitmap bitmap = intent.getParcelableExtra("data");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
                byte[] bytes=bos.toByteArray();
                // For role "admin" and userId "42" the key is "admin/42/avatar.jpg", so every
                // upload for the same user writes to the same key.
                String key = role+"/"+userId+"/"+"avatar.jpg";
                Log.i("GetImageBase64", "==存储路径==>>" + key);

                OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

                // Connection and socket timeouts are 15 000 ms each, with one request at a time
                // and up to two retries after a failure.
                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(15 * 1000); // 连接超时
                conf.setSocketTimeout(15 * 1000); // socket超时
                conf.setMaxConcurrentRequest(1); // 最大并发请求数
                conf.setMaxErrorRetry(2); // 失败后最大重试次数

                 // A new client is built for each upload, using the activity as its context.
                 OSSClient oss = new OSSClient(cordova.getActivity(), "https://oss-cn-hangzhou.aliyuncs.com", credentialProvider, conf);
                PutObjectRequest put = new PutObjectRequest("qqsl", key, bytes);
                oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Log.d("PutObject", "UploadSuccess");
                        // tempFile is set only by a camera result, so after a gallery pick it is
                        // null unless an earlier capture set it.
                        if(tempFile != null && tempFile.exists()){
                            tempFile.delete();
                        }
                        // The callback receives the cropped bitmap re-encoded by bitmapToBase64,
                        // not the bytes array that was uploaded.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, bitmapToBase64(bitmap)));
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                        if (clientException != null) {
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                    System.out.println("ErrorCode"+serviceException.getErrorCode());
                    System.out.println("RequestId"+ serviceException.getRequestId());
                    System.out.println("HostId"+serviceException.getHostId());
                    System.out.println("RawMessage"+serviceException.getRawMessage());
                        }
                        // Failure details are only printed; the JavaScript side receives just the
                        // error callback.
                        callbackContext.error("");

                    }
                });

            }

        }
        // Runs for every request code so the base class also sees the result, except after the
        // early return for a cancelled pick.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 剪切图片
     * @param uri
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Asks a crop activity for a 1:1, 250 by 250 JPEG returned inline, so the result arrives
        // under request code CUT; the read grant lets that activity open a FileProvider Uri.
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);//输出图片宽高比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);//输出图片大小
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        intent.putExtra("return-data", true);//在结果中返回图片数据
        cordova.startActivityForResult(this, intent, CUT);
    }
    // 将bitmap转换成base64数据形式
    public static String bitmapToBase64(Bitmap bitmap) {

        // Stays null for a null bitmap. Otherwise the bitmap is compressed to JPEG at quality 100,
        // Base64-encoded with DEFAULT flags, which wrap long output into lines, and prefixed with
        // "data:img/jpg;base64,".
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                bitmapBytes = Base64.encode(bitmapBytes, Base64.DEFAULT);
                result = "data:img/jpg;base64,"+new String(bitmapBytes, 0, bitmapBytes.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /*
     * 判断sdcard是否被挂载
     */
    private boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
}
