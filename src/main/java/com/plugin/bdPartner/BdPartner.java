/*
 * Bridges JavaScript calls from a Cordova page to Android Bluetooth checks and a background Beidou
 * service. execute dispatches on the action name, and each handler works on the Bluetooth object
 * held by the Control singleton. A connection request saves the MAC both to the "config"
 * preferences and to that object. A message request starts the service once, guarded by the
 * isServiceWorking flag, then returns the object's JSON; a refresh request starts the service
 * every time.
 */
package com.plugin.bdPartner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.service.BeidouService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BdPartner extends CordovaPlugin{

    /**
     * Holds the context of the latest execute call, so a newer call replaces where any later reply
     * is sent.
     */
    private CallbackContext callbackContext = null;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Must be stored before dispatching, because the handlers reply through this field rather
        // than a parameter.
        this.callbackContext = callbackContext;


        if(action.equals("isBluetoothOpen")) {
            isBluetoothOpen();
            return true;
        }else if(action.equals("bdPartnerMessage")){
            bdPartnerMessage();
            return true;
        }else if(action.equals("refreshBdPartnerMessage")){
            refreshBdPartnerMessage();
            return true;
        }else if(action.equals("bdPartnerConnection")){
            // The MAC is the first argument; if it is absent, getString throws a JSONException
            // that leaves execute.
            bdPartnerConnection(data.getString(0));
            return true;
        }
        // Returning false tells Cordova that the action name is not recognised.
        return false;
    }

    //连接蓝牙
    private void bdPartnerConnection(String mac){
        //存入数据
        SharedPreferences sharedPreferences;
        sharedPreferences = this.cordova.getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        editor.putString("mac",mac);
        // commit writes synchronously, so the MAC is on disk before the singleton is updated.
        editor.commit();

        Bluetooth bluetooth = Control.getInstance().getBluetooth();
        bluetooth.setMac(mac);
        // Hands the modified object back through the singleton's setter.
        Control.getInstance().setBluetooth(bluetooth);
    }

    //北斗搭档,手动刷新
    private void refreshBdPartnerMessage(){
        Intent intent = new Intent(this.cordova.getActivity(), BeidouService.class);//后台服务
        // Unlike bdPartnerMessage, this skips the isServiceWorking check.
        this.cordova.getActivity().startService(intent);
    }

    //北斗搭档,有了服务就可以在service拿，不用自己开
    private void bdPartnerMessage(){
        Bluetooth bluetooth = Control.getInstance().getBluetooth();
        Log.i("beidoumessage",bluetooth.getJson());
        //启动北斗搭档服务
        if(!bluetooth.isServiceWorking()){
            Intent intent = new Intent(this.cordova.getActivity(), BeidouService.class);//后台服务
            this.cordova.getActivity().startService(intent);
            // Setting the flag lets later calls skip starting the service again.
            bluetooth.setIsServiceWorking(true);
            Control.getInstance().setBluetooth(bluetooth);
        }
        // The JSON is read again from the singleton rather than from the local reference.
        String json = Control.getInstance().getBluetooth().getJson();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
    }

    //检查蓝牙状态，未开启时跳转到蓝牙设置
    private void isBluetoothOpen(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device with no Bluetooth hardware.
        if (bluetoothAdapter == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "蓝牙模块不可用"));
        } else {
            if (bluetoothAdapter.isEnabled()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "蓝牙可以用且已开启"));
            } else {
                // The error is sent at once; it does not wait for the user to turn Bluetooth on.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "蓝牙可以用但未开启"));
                //提示用户打开蓝牙
                Intent intent =new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                // NEW_TASK starts the settings screen as a separate task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.cordova.getActivity().startActivity(intent);
            }
        }
    }
}
