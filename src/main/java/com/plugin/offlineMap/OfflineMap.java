/*
 * Acts as a Cordova entry point that dispatches on the integer "requestMark" of the first argument
 * object to many device tasks: opening the offline map, reading a device identifier, submitting
 * media, checking network state, starting download services, resetting the Bluetooth link, writing
 * a text file and opening the app settings page. Each call stores its callback; a handler then
 * replies at once, starts an activity or service, or starts an activity for a result that
 * onActivityResult answers by request code. Handlers that need permissions first assign the static
 * PERMISSION array, which startPermissionActivity then reads, so the assignment must come before
 * that call. BeidouManager and bleScan keep Bluetooth state in the Control singleton's Bluetooth
 * object.
 */
package com.plugin.offlineMap;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.allarix.qqslcloudtest.map.OfflineDownLoadMap;
import com.olinkstar.bdsview.BleManager;
import com.olinkstar.bdsview.BleScanCallback;
import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.dynamicpermissions.CheckPermission;
import com.allarix.qqslcloudtest.dynamicpermissions.PermissionActivity;
import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.entity.Device;
import com.allarix.qqslcloudtest.medias.CameraActivity;
import com.allarix.qqslcloudtest.service.BeidouService;
import com.allarix.qqslcloudtest.service.DownloadTTsService;
import com.allarix.qqslcloudtest.service.UpdateService;
import com.allarix.qqslcloudtest.submitmedia.SubmitFiledMeida;
import com.allarix.qqslcloudtest.utils.DeviceUtils;
import com.allarix.qqslcloudtest.utils.NetworkUtils;
import com.allarix.qqslcloudtest.utils.ShowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMap extends CordovaPlugin {
    /**
     * REQUEST_CODE goes to the permission screen; the other three codes route activity results in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 0;
    private  final int REQUEST_FIELDMEDIAS = 1;
    private  final int REQUEST_INDUSTRYPHOTO = 2;
    private  final int REQUEST_INDUSTRYMEDIAS = 3;
    /**
     * Static and reassigned by each permission-checking handler just before use, so it always
     * holds the set assigned last.
     */
    private static String[] PERMISSION;  //定义权限
    private CheckPermission checkPermission;
    private String TAG = "OfflineMap";
    /**
     * Last SDK run status reported to BeidouManager.
     */
    private int status; //记录蓝牙当前状态
    /**
     * deviceList and bluetoothdeviceList are appended together in bleScan, so the same index
     * refers to the same device in both.
     */
    private List<Device> deviceList = new ArrayList<>();//配对列表
    private List<BluetoothDevice> bluetoothdeviceList = new ArrayList<>();//配对列表
    private List<String> deviceMacList = new ArrayList<>();//Mac地址列表
    private BeidouManager m_subbdsview = null;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        checkPermission = new CheckPermission(cordova.getActivity());
        JSONObject arg_object = args.getJSONObject(0);
        Log.i(TAG,arg_object.toString());
        // getInt throws if "requestMark" is missing. A mark with no case matches nothing and
        // nothing is replied, yet true is still returned, so Cordova treats every call as handled.
        int requestMark = arg_object.getInt("requestMark");
        switch (requestMark){
            case 1 : //打开离线地图界面
                offlineMap();
                break;
            case 2 :  //获取设备唯一标识符
                getDeviceMac();
                break;
            case 3 : //提交外业数据
                String mediaList = arg_object.getString("mediaList");
                String uploadCount = arg_object.getString("uploadCount");
                Log.i(TAG,"======>>"+mediaList);
                submitFieldMedia(mediaList,uploadCount);
                break;
            case 4 : //获取网络状态
                getNetWorkStatus();
                break;
            case 5 : //拍摄验收照片
                industryPhoto();
                break;
            case 6 : //提交验收照片
                String localFiles = arg_object.getString("localFiles");
                Log.i(TAG,"======>>"+localFiles);
                submitIndustryMedia(localFiles);
                break;
            case 7 : //下载APK
                downLoadAPK();
                break;
            case 8 : //获取APK是否正在下载
                // Replies "true" or "false" as text from the shared download flag, which both
                // downLoadAPK and downloadOfflineTTs set.
                callbackContext.success(Control.getInstance().isDownLoadingAPK()+"");
                break;
            case 9 : //退出app
                exitApp();
                break;
            case 10 : //判断文字播报和声音包是否存在
                judgeOfflineDataExist();
                break;
            case 11 : //下载播报文件
                downloadOfflineTTs();
                break;
            case 12 : //退出蓝牙重新连接
                // Closes the Beidou service, clears the stored MAC in both Control and the
                // "config" preferences, then starts the service again so it begins with no
                // remembered device.
                BeidouService.closeServe();
                Bluetooth bluetooth = Control.getInstance().getBluetooth();
                bluetooth.setMac("");
                bluetooth.setIsBluetoothConnected(false);
                Control.getInstance().setBluetooth(bluetooth);

                SharedPreferences.Editor editor = cordova.getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE).edit();
                editor.putString("mac","");
                // commit writes synchronously, so the empty MAC is already stored when the service
                // is started again.
                editor.commit();
                Intent intentService = new Intent(cordova.getActivity(), BeidouService.class);
                cordova.getActivity().startService(intentService);
                break;
            case 13 : //写入文本
                String data = arg_object.getString("data");
                String projectName = arg_object.getString("projectName");
                stringTxt(data,projectName);
                break;
            case 14 :  ///获取保存的更新时间
                // Replies "" when no update time has been saved.
                String sharedTime = cordova.getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE).getString("updateTime", "");
                callbackContext.success(sharedTime);
                break;
            case 15 :   //打开app权限
                openAppPermissions();
                break;

        }
        return true;
    }

    //写入上传数据到外部存储目录
    public static void stringTxt(String data, String projectName){
        try {
            // Example: projectName "A" writes /sdcard/qqsl/上传数据A.txt, while projectName "/../../x"
            // resolves to /sdcard/x.txt, fails the prefix check and nothing is written.
            String fileName="/sdcard/qqsl/上传数据"+projectName+".txt";//文件名
            String basePath = new File("/sdcard/qqsl").getCanonicalPath() + File.separator;
            // basePath ends with a separator, so a sibling path such as /sdcard/qqslother does not
            // pass the startsWith test.
            if (!new File(fileName).getCanonicalPath().startsWith(basePath)) {
                return;
            }
            // try-with-resources closes the writer even if write throws, and FileWriter replaces
            // any existing content. Errors are only printed and the caller learns nothing of them.
            try (FileWriter fw = new FileWriter(fileName)) {//new 一个fw写文件的类，写完关闭文件
                fw.flush();//刷新
                fw.write(data);//写数据
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void bleScan(){
        m_subbdsview.BleScan(1000, new BleScanCallback() {
            @Override
            public void onBLeScanResult(BluetoothDevice device, int rssi, byte[] advertisedData) {
                // Appends every known MAC to deviceMacList on each scan result, before the
                // duplicate test below.
                for (int i=0;i<deviceList.size();i++){
                    deviceMacList.add(deviceList.get(i).getDeviceMac());
                }
                //判断这次扫描到的设备是否已存在列表中
                if (!deviceMacList.contains(device.getAddress())){
                    String name = device.getName();
                    // Only devices with a name starting with "M" and an address not yet listed are
                    // kept; each addition republishes the full device list through Control.
                    if (name != null && name.startsWith("M")){
                        Device newDevice = new Device();
                        newDevice.setDeviceMac(device.getAddress());
                        newDevice.setDeviceName(device.getName());
                        deviceList.add(newDevice);
                        bluetoothdeviceList.add(device);

                        Bluetooth bluetooth = Control.getInstance().getBluetooth();
                        bluetooth.setDeviceList(deviceList);
                        Control.getInstance().setBluetooth(bluetooth);
                        Log.v("onBLeScanResult", "onBLeScanResult:" + newDevice.toString());
                        Log.v("onBLeScanResult", "onBLeScanResult:" + device.getName() + "--" + device.getAddress());
                    }
                }
            }

            @Override
            public void onStartScan() {

            }

            @Override
            public void onStopScan() {

            }
        });
    }

    class BeidouManager extends BleManager {

        @Override
        public void OnSdkRunStatusChange(int oldStatus, int status) {
            // Records the new status and updates the shared Bluetooth object; status codes not
            // listed change nothing.
            OfflineMap.this.status = status;
            Log.i("bluetoothstate",status+"");
            Bluetooth bluetooth = Control.getInstance().getBluetooth();
            switch (status) {
                case 1:
                case 3:
                case 4:
                    break;
                case 2:
                    ShowToast.showToast(Control.getInstance().getMainActivity(), cordova.getActivity().getResources().getString(R.string.bluetooth_unsupport), 500);
                    break;
                case 16:
                case 17:
                    break;
                case 32:  //蓝牙已断开
                    // On disconnect (32) the MAC, the device list and the connected flag are
                    // cleared before the object is stored back.
                    bluetooth.setMac("");
                    deviceList.clear();
                    bluetooth.setIsBluetoothConnected(false);
                    Control.getInstance().setBluetooth(bluetooth);
                    Log.i("close","蓝牙已断开");
                    break;
                case 33:
                case 35:
                    break;
                case 34:  //蓝牙已连接
                    // On connect (34) the MAC is read from the "config" preferences, "" if none
                    // was saved.
                    bluetooth.setMac(cordova.getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE).getString("mac",""));
                    bluetooth.setIsBluetoothConnected(true);
                    Control.getInstance().setBluetooth(bluetooth);
                    Log.i("close","蓝牙已链接");
                    break;
            }
        }
    }

    private void openAppPermissions() {
        // The "package:" Uri makes the settings screen open on this app's own details page.
        Uri uri = Uri.parse("package:" + cordova.getActivity().getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        cordova.getActivity().startActivity(intent);
    }

    private void judgeOfflineDataExist() {
        File enFile = new File("/sdcard/baiduTTS/bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat");
        File chineseFile = new File("/sdcard/baiduTTS/bd_etts_text.dat");
        boolean exists_en = enFile.exists();
        boolean exists_chinese = chineseFile.exists();
        // "exist" only when both files are present; otherwise the /sdcard/baiduTTS directory is
        // created if missing (mkdir makes just one level) and "no_exist" is sent, both as success
        // replies.
        if (exists_en && exists_chinese){
            callbackContext.success("exist");
        }else{
            File file = new File("/sdcard/baiduTTS");
            if (!file.exists()){
                file.mkdir();
            }
            callbackContext.success("no_exist");
        }
    }

    private void downloadOfflineTTs() {
        // Only storage write access is needed; if permissionSet reports true, the permission
        // screen opens and the page gets an empty error.
        PERMISSION = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };  //定义权限
        if (checkPermission.permissionSet(PERMISSION)) {
            startPermissionActivity();
            callbackContext.error("");
            return;
        }else{
            // Sets the same download flag that case 8 reports before starting the service; this
            // path sends no reply.
            Control.getInstance().setDownLoadingAPK(true);
            Intent intent = new Intent(cordova.getActivity(), DownloadTTsService.class);
            cordova.getActivity().startService(intent);
        }
    }

    private void exitApp() {
        System.out.println("退出app");
        // The Beidou service is closed before the process is killed; the page gets no reply
        // because the process ends.
        BeidouService.closeServe();
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    private void industryPhoto() {
        Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
        // The camera activity receives photoSign "industry"; the "result" extra it returns is
        // replied under REQUEST_INDUSTRYPHOTO.
        intent.putExtra("photoSign","industry");
        cordova.startActivityForResult(OfflineMap.this, intent, REQUEST_INDUSTRYPHOTO);
    }

    private void getNetWorkStatus() {
        NetworkUtils networkUtils = new NetworkUtils(cordova.getActivity());
        String networkStatus = networkUtils.getNetworkStatus();
        callbackContext.success(networkStatus);

    }

    private void offlineMap() {
        // Emptied, so a later startPermissionActivity would request nothing; the map opens with no
        // permission check and no reply.
        PERMISSION = new String[]{};  //不赋予权限
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), OfflineDownLoadMap.class);
        cordova.getActivity().startActivity(intent);
    }

    private void downLoadAPK() {
        PERMISSION = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };  //定义权限
        if (checkPermission.permissionSet(PERMISSION)) {
            startPermissionActivity();
            callbackContext.error("");
            return;
        }else{
            Control.getInstance().setDownLoadingAPK(true);
            Intent intent = new Intent(cordova.getActivity(), UpdateService.class);
            cordova.getActivity().startService(intent);
        }

    }

    /*
    * 检查权限后获取设备唯一标识符
    */
    private void getDeviceMac() {
        // READ_PHONE_STATE is checked before DeviceUtils is asked for the identifier; if it is
        // still needed, the permission screen opens and an empty error is replied.
        PERMISSION = new String[]{   //定义权限
                Manifest.permission.READ_PHONE_STATE,
        };
        if (checkPermission.permissionSet(PERMISSION)) {  //权限检测、
            startPermissionActivity();
            callbackContext.error("");
            return;
        }else{
            DeviceUtils deviceUtils = new DeviceUtils(cordova.getActivity());
            String deviceMac = deviceUtils.getDeviceMac();
            callbackContext.success(deviceMac);

        }

    }

    private void submitFieldMedia(String fileList,String uploadCount) {
            // The page's list, its upload count and fileSign "field" go to the submit activity;
            // the "sign" extra it returns becomes the reply.
            Intent intent = new Intent(cordova.getActivity(), SubmitFiledMeida.class);
            intent.putExtra("fileList",fileList);
            intent.putExtra("uploadCount",uploadCount);
            intent.putExtra("fileSign","field");
            cordova.startActivityForResult(OfflineMap.this, intent, REQUEST_FIELDMEDIAS);
        Log.i(TAG,"===多媒体列表==>>"+fileList);



    }

    private void submitIndustryMedia(String filePathList) {
        // Only the exact text "[]" counts as empty: the user sees a toast and the page gets no
        // reply, while "[ ]" with a space goes on to the submit activity.
        if (filePathList.equals("[]")){
            ShowToast.showToast(cordova.getActivity(),"媒体列表为空，请添加后再上传",500);
            return;
        }else{
            Intent intent = new Intent(cordova.getActivity(), SubmitFiledMeida.class);
            intent.putExtra("fileList",filePathList);
            // Industry submissions send an empty upload count and fileSign "industry".
            intent.putExtra("uploadCount","");
            intent.putExtra("fileSign","industry");
            cordova.startActivityForResult(OfflineMap.this, intent, REQUEST_INDUSTRYMEDIAS);
        }
        Log.i(TAG,"===多媒体列表==>>"+filePathList);



    }

    private void startPermissionActivity() {
        // Uses whichever PERMISSION array was assigned last and sends no reply itself; the callers
        // send the error.
        PermissionActivity.startActivityForResult(cordova.getActivity(), REQUEST_CODE, PERMISSION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked in any branch, and a null data Intent means no reply for that
        // request.
        if (requestCode == REQUEST_FIELDMEDIAS){
            if (data != null) {
                final Bundle bundle = data.getExtras();
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("上传完成");
                        // The reply is the "sign" string from the returned extras, sent from
                        // Cordova's thread pool.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, bundle.getString("sign")));
                    }
                };
                cordova.getThreadPool().execute(task);
            }
        }else if(requestCode == REQUEST_INDUSTRYPHOTO){
           if (data != null){
               String result = data.getExtras().getString("result");
               callbackContext.success(result);
           }
        }else if(requestCode == REQUEST_INDUSTRYMEDIAS){
           if (data != null){
               // Any returned Intent counts as success, and the fixed text "成功" is replied.
               callbackContext.success("成功");
           }
            
        }
        
    }
}
