/*
 * Captures a photo with the system camera, records video or audio, or picks from the album, each
 * through an activity started for a result. execute stores the caller's callback and a fresh
 * permission checker, then the chosen method either opens the permission screen, replying with an
 * error at once, or launches its activity under a request code. onActivityResult matches that
 * code: a photo is answered with its stored path plus size, the other activities with the path
 * they return in the "result" extra. filePath and fileName are shared between takePicture and
 * onActivityResult, so a picture result describes the file named by the latest takePicture call.
 */
package com.plugin.fieldMediaCollect;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.allarix.qqslcloudtest.dynamicpermissions.CheckPermission;
import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;
import com.allarix.qqslcloudtest.medias.AlbumBridgeActivity;
import com.allarix.qqslcloudtest.medias.CustomVoide;
import com.allarix.qqslcloudtest.medias.RecordActivity;
import com.allarix.qqslcloudtest.utils.ShowToast;
import com.allarix.qqslcloudtest.utils.SizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 拍照、拍视频、从相册中选取照片
 */
public class FieldMediaCollect extends CordovaPlugin {

    /**
     * Request codes passed to startActivityForResult; onActivityResult singles out TAKE_PICTURE,
     * while the video, album and audio codes all share the branch that reads the returned extras.
     */
    private final int TAKE_PICTURE = 100;
    private final int TAKE_VIDEO = 200;
    private final int TAKE_ALBUM = 300;
    private final int TAKE_AUDIO = 400;
    /**
     * Directory for captured photos, ending in a slash so that filePath + fileName forms the full
     * path; set once in the constructor.
     */
    private String filePath;
    /**
     * Name of the photo being taken, written by takePicture and read back in onActivityResult to
     * find and measure the file.
     */
    private String fileName;
    private List<String> uriList = new ArrayList<String>();
    private static final int REQUEST_CODE = 0;
    /**
     * Every action checks all three permissions together, so even audio recording needs camera and
     * storage access.
     */
    private static String[] PERMISSION = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };  //定义权限
    private CheckPermission checkPermission;
    /**
     * Callback of the most recent execute call; activity results answer this one, so a newer call
     * replaces any pending one.
     */
    private CallbackContext callbackContext;



    public FieldMediaCollect(){
        filePath = Environment.getExternalStorageDirectory() + "/qqsl/image/";
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // Rebuilt on every call with the current activity before any action method uses it.
        checkPermission = new CheckPermission(cordova.getActivity());
        if(action.equals("takePicture")){
            takePicture(args.getString(0));
            return true;
        }else if(action.equals("takeVideo")){
            takeVideo();
            return true;
        }else if(action.equals("takeAudio")){
            takeAudio();
            return true;
        }else if(action.equals("takePhotoalbum")){
            String release = Build.VERSION.RELEASE; //android系统版本号
            if (release != null){
                String majorVersion = release.split("\\.")[0]; //主版本号
                int major = Integer.parseInt(majorVersion);
                // Example: release "7.1.2" splits to "7", so the album bridge opens; "8.0.0" gives
                // 8 and only a toast is shown. Either way the action counts as handled.
                if (major < 8){
                    takePhotoalbum();
                }else{
                    ShowToast.showToast(cordova.getActivity(),"该机型暂不支持从相册中选择照片",1000);
                }
            }
            return true;
        }else{
            return false;
        }
    }

    private void takePhotoalbum() {
        // A true result from permissionSet routes to the permission screen and stops here; only
        // otherwise is the album bridge started under TAKE_ALBUM.
        if (checkPermission.permissionSet(PERMISSION)) {
            startPermissionActivity();
            return;
        }else{
            Intent intent = new Intent(cordova.getActivity(), AlbumBridgeActivity.class);
            cordova.startActivityForResult(FieldMediaCollect.this, intent, TAKE_ALBUM);
        }
    }

    private void takeAudio() {
        if (checkPermission.permissionSet(PERMISSION)) {
            startPermissionActivity();
            return;
        }else{
            Intent intent = new Intent(cordova.getActivity(), RecordActivity.class);
            cordova.startActivityForResult(FieldMediaCollect.this, intent, TAKE_AUDIO);
        }
    }

    private void takeVideo() {
        if (checkPermission.permissionSet(PERMISSION)) {
            startPermissionActivity();
            return;
        }else {
            Intent intent = new Intent(cordova.getActivity(), CustomVoide.class);
            cordova.startActivityForResult(FieldMediaCollect.this, intent, TAKE_VIDEO);
        }
    }

    /*
    * 调用系统拍照功能并存储于自定义文件夹中
    */
    private void takePicture(String time) {
        if (checkPermission.permissionSet(PERMISSION)) {
            startPermissionActivity();
            return;
        }else{
            // A millisecond timestamp gives each photo its own name, such as "1234567.jpg"; it
            // must be set before the camera returns, because onActivityResult reads it.
            fileName = System.currentTimeMillis() + ".jpg";
            System.out.println("filename拍照"+fileName);
            //创建存储图片的文件夹
            File imageDir = new File(filePath);
            // mkdirs creates the whole qqsl/image chain if it is missing, so the camera has a
            // directory to write into.
            if (!imageDir.exists()){
                imageDir.mkdirs();
            }
            Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                Uri uri = FileProvider.getUriForFile(cordova.getActivity(),"com.allarix.qqslcloudtest.fileprovider",new File(Environment.getExternalStorageDirectory()+ "/qqsl/image/",fileName));//通过FileProvider创建一个content类型的Uri
                imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                imageCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageCapture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }else{
                // Older versions accept a plain file Uri for the same path.
                imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory()+ "/qqsl/image/",fileName)));
            }
            cordova.startActivityForResult(FieldMediaCollect.this, imageCapture, TAKE_PICTURE);
        }
    }

    private void startPermissionActivity() {
        PermissionActivity.startActivityForResult(cordova.getActivity(), REQUEST_CODE, PERMISSION);
        // The action did not run: the page is answered, and calls it again once it is granted.
        callbackContext.error("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("回来了");
        // A non-OK result for a photo, such as a cancel, is answered with an error; results for
        // the other request codes are not checked this way.
        if (requestCode == TAKE_PICTURE && resultCode != Activity.RESULT_OK) {
            // The camera was left without a picture.
            callbackContext.error("");
        } else if (requestCode == TAKE_PICTURE) {
            // A one-element array lets the size be filled in here and then read inside the
            // Runnable, which can capture only final locals; if measuring fails the size stays 0.
            final long[] imageSize = {0};
            try {
                long fileSizes = SizeUtils.getFileSizes(new File(filePath + fileName));
                imageSize[0] = fileSizes;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Reply format is path, comma, size, for example
                    // "<storage>/qqsl/image/1234567.jpg,52341".
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, filePath + fileName + "," + imageSize[0]));
                }
            };
            // The reply is sent from Cordova's thread pool instead of the thread delivering the
            // result.
            cordova.getThreadPool().execute(task);
        } else if (data != null && data.getExtras() != null) {
            //录音、录相
            final String filePath = data.getExtras().getString("result");
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, filePath));
                }
            };
            cordova.getThreadPool().execute(task);
        }


    }
}
