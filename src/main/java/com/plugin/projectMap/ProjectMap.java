/*
 * Launches the native project map screen with project data from JavaScript and reports what that
 * screen returns. execute copies six required strings and an optional seventh build id into
 * fields, saves the local field data to a text file named after the project, then calls
 * projectMap. projectMap runs only while the shared Control singleton marks the first native
 * entry. It starts the Beidou service if the stored Bluetooth state says it is not running, then
 * either opens the map activity with request code 0 or asks for GPS to be turned on.
 * onActivityResult answers the saved callback from the screen's "result" extra.
 */
package com.plugin.projectMap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.map.AMapActivity;
import com.allarix.qqslcloudtest.service.BeidouService;
import com.allarix.qqslcloudtest.utils.GpsUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ProjectMap extends CordovaPlugin {
    private CallbackContext callbackContext;

    private String TAG="ProjectMap";
    private  String designData;
    private  String localFieldData;
    private  String projectId;
    private  String interestData;
    private  String inlineFieldData;
    private  String projectName;
    /**
     * Defaults to "0" and is overwritten only when a seventh argument is present, so a call
     * without it reuses the value from any earlier call on this plugin instance.
     */
    private String buildId="0";
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("projectMap")) {
            JSONArray jsonArray = args.optJSONArray(0);
            designData = jsonArray.getString(0);
            localFieldData = jsonArray.getString(1);
            projectId = jsonArray.getString(2);
            interestData = jsonArray.getString(3);
            inlineFieldData = jsonArray.getString(4);
            projectName = jsonArray.getString(5);
            // The file is written before the map opens, even when projectMap later returns early.
            stringTxt(localFieldData,projectName);
            Log.i(TAG,"===message.length==>>"+jsonArray.length());
            if(jsonArray.length() >6){
                buildId = jsonArray.getString(6);
            }

            this.projectMap();
            return true;
        }
        return false;
    }

    /**
     * Writes edstr to /sdcard/qqsl/<fileName>.txt, replacing any earlier content; exceptions are
     * printed and not passed on.
     */
    public static void stringTxt(String edstr,String fileName) {
        FileWriter fw = null;
        try {
            String filePath = "/sdcard/qqsl/";
            File baseDir = new File(filePath).getCanonicalFile();
            File target = new File(filePath + fileName +".txt").getCanonicalFile();
            // Both paths are made canonical first, so a name such as "../x" resolves to
            // /sdcard/x.txt, fails this prefix check, and nothing is written.
            if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
                return;
            }
            fw = new FileWriter(target);
            fw.flush();
            fw.write(edstr);
            fw.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void projectMap() {
        Log.i(TAG,"===message.length==>>2");
       // Returns without any callback once the first-entry flag has been cleared, which happens
       // only when the map activity is launched below.
       if(!Control.getInstance().isFirstEnterNative())return;
        Bluetooth bluetooth = Control.getInstance().getBluetooth();
        if (!bluetooth.isServiceWorking()) {
            Intent serviceIntent = new Intent(cordova.getActivity(),
                    BeidouService.class);
            cordova.getActivity().startService(serviceIntent);
            bluetooth.setIsServiceWorking(true);
            // The updated Bluetooth object is stored back so later calls see the service as
            // running and do not start it again.
            Control.getInstance().setBluetooth(bluetooth);
        }
       Log.i("BDMap", "gps" + GpsUtils.isOPen(cordova.getActivity()));
        if (GpsUtils.isOPen(cordova.getActivity())) {

            Log.i(TAG,"===message.length==>>3");
            Control.getInstance().setFirstEnterNative(false);
            Intent intent = new Intent(cordova.getActivity(), AMapActivity.class);
            // Design data is handed over through the Control singleton, not through the intent
            // extras.
            Control.getInstance().setDesignData(designData);
            intent.putExtra("localFieldData", localFieldData);
            intent.putExtra("projectId", projectId);
            intent.putExtra("interestData", interestData);
            intent.putExtra("inlineFieldData", inlineFieldData);
            intent.putExtra("projectName", projectName);
            intent.putExtra("buildId",buildId);
            cordova.startActivityForResult(this, intent, 0);
        } else {
            // With GPS off the first-entry flag stays set, so a later call can try again; no
            // callback is sent on this path.
            GpsUtils.openGPS(cordova.getActivity());
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both handled codes read the "result" extra, so the returned intent must carry extras. OK
        // maps to success, CANCELED to error, and any other code is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle saveData = intent.getExtras();
                String pointData = saveData.getString("result");
                System.out.println("=============》》"+pointData);
                callbackContext.success(pointData);
                break;
            case Activity.RESULT_CANCELED:
                Bundle result = intent.getExtras();
                String res = result.getString("result");
                System.out.println("=============》》"+res);
                callbackContext.error(res);
                break;
            default:
                break;
        }
    }
}
