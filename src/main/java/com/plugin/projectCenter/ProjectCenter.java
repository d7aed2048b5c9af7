/*
 * Opens a native map screen for a given location and returns its result string to JavaScript.
 * execute parses longitude, latitude and an address name into fields. projectCenter passes them as
 * extras to the map activity with request code 1. onActivityResult then delivers the "result"
 * extra through the saved callback.
 */
package com.plugin.projectCenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allarix.qqslcloudtest.map.ProjectCenterBDMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ProjectCenter extends CordovaPlugin {
    private CallbackContext callbackContext;
    private double old_longitude;
    private double old_latitude;
    private String address_name;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // The arguments are parsed before the action is checked, so any action needs a first array
        // of [longitude, latitude, name] whose first two entries parse as doubles.
        JSONArray jsonArray = args.optJSONArray(0);
        old_longitude = Double.parseDouble(jsonArray.getString(0));
        old_latitude = Double.parseDouble(jsonArray.getString(1));
        address_name = jsonArray.getString(2);
        if (action.equals("projectCenter")) {
            this.projectCenter();
            return true;
        }
        return false;
    }

    private void projectCenter() {
        Intent intent = new Intent(cordova.getActivity(), ProjectCenterBDMap.class);
        intent.putExtra("old_latitude",old_latitude);
        intent.putExtra("old_longitude",old_longitude);
        intent.putExtra("address_name",address_name);
        cordova.startActivityForResult(this,intent,1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK answers the callback; any other result code leaves the call without a
        // reply.
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = intent.getExtras();
            String result = extras.getString("result");
            System.out.println("=============》》"+result);
            callbackContext.success(result);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
