/*
 * While the service runs, it listens for the broadcast sent when system dialogs close. When that
 * broadcast's "reason" extra is "homekey", it resets the difference value on the shared Bluetooth
 * object to 0 and writes the object back to Control. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service.
 */
package com.allarix.qqslcloudtest.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.entity.Bluetooth;

public class HomeService extends Service {

    private MonitoHomeReceiver mHomeBroadcastReceiver;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor ;
    @Override
    public void onCreate() {
        super.onCreate();
        mHomeBroadcastReceiver = new MonitoHomeReceiver();
        IntentFilter filter = new
                IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeBroadcastReceiver,
                filter);
    }
    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate; Android throws when asked to unregister a
        // receiver that is not registered.
        unregisterReceiver(mHomeBroadcastReceiver);
        mHomeBroadcastReceiver = null;
        super.onDestroy();
    }
    public class MonitoHomeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            sp = getSharedPreferences("config", MODE_PRIVATE);
            editor = sp.edit();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // The reason extra can be absent, so it is null-checked before the comparison.
                if (reason != null && reason.equals("homekey")) {
                    Bluetooth bluetooth = Control.getInstance().getBluetooth();
                    bluetooth.setDifference(0);
                    Control.getInstance().setBluetooth(bluetooth);
                    System.out.println("点击home键");
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Unbindable; the service works through startService only.
        return null;
    }
}
