package com.allarix.qqslcloudtest;

import android.content.Intent;
import android.os.Bundle;

import com.allarix.qqslcloudtest.service.HomeService;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: the Cordova host whose page calls the plug-ins of config.xml.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the service starts and the page loads, so both can reach this activity
        // through Control.
        Control.getInstance().setMainActivity(this);
        startService(new Intent(this, HomeService.class));
        loadUrl(launchUrl);
    }
}
