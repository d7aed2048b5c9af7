/*
 * Stand-in for the SDK of the Bluetooth GNSS receiver (com.olinkstar.bdsview.BleManager), a device
 * that can't be had. It reports its steps through OnSdkRunStatusChange with the SDK's codes
 * (1 ready, 2 no Bluetooth LE, 17 scan started, 16 scan stopped, 65 no device found, 33 connecting,
 * 34 connected, 35 connection failed, 32 disconnected), finds the adapter's bonded devices when it
 * scans, and gives as the receiver's fix the phone's last GPS location while a device is connected.
 */
package com.olinkstar.bdsview;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class BleManager {
    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice connected;

    /** Status type of every report: the SDK's run state. */
    private static final int TYPE_RUN = 0;

    public void OnSdkRunStatusChange(int type, int status) {
    }

    public void InitSdk(Activity activity) {
        this.activity = activity;
    }

    public void BleInit() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        OnSdkRunStatusChange(TYPE_RUN, adapter == null ? 2 : 1);
    }

    /** Reports the bonded devices, then stops after scanMillis on the main thread. */
    public void BleScan(long scanMillis, final BleScanCallback callback) {
        if (adapter == null || !adapter.isEnabled()) {
            OnSdkRunStatusChange(TYPE_RUN, 2);
            return;
        }
        callback.onStartScan();
        OnSdkRunStatusChange(TYPE_RUN, 17);
        int found = 0;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            callback.onBLeScanResult(device, -60, new byte[0]);
            found++;
        }
        if (found == 0) {
            OnSdkRunStatusChange(TYPE_RUN, 65);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onStopScan();
                OnSdkRunStatusChange(TYPE_RUN, 16);
            }
        }, scanMillis);
    }

    public void BleConnect(BluetoothDevice device, long timeoutMillis) {
        OnSdkRunStatusChange(TYPE_RUN, 33);
        if (device == null || adapter == null || !adapter.getBondedDevices().contains(device)) {
            OnSdkRunStatusChange(TYPE_RUN, 35);
            return;
        }
        connected = device;
        OnSdkRunStatusChange(TYPE_RUN, 34);
    }

    public void BleDisConnect() {
        if (connected != null) {
            connected = null;
            OnSdkRunStatusChange(TYPE_RUN, 32);
        }
    }

    /** The receiver's fix: the phone's last GPS location, while a device is connected. */
    private Location fix() {
        if (connected == null || activity == null) {
            return null;
        }
        try {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException refused) {
            return null;
        }
    }

    public int GetDevicePower() {
        return connected == null ? 0 : 100;
    }

    public int GetBleRssi() {
        return connected == null ? 0 : -60;
    }

    public double GetLatitude() {
        Location fix = fix();
        return fix == null ? 0 : fix.getLatitude();
    }

    public double GetLongitude() {
        Location fix = fix();
        return fix == null ? 0 : fix.getLongitude();
    }

    public double GetAltitude() {
        Location fix = fix();
        return fix == null ? 0 : fix.getAltitude();
    }

    /** 1 with a fix, 0 without. */
    public int getMode() {
        return fix() == null ? 0 : 1;
    }

    public double getSpeed() {
        Location fix = fix();
        return fix == null ? 0 : fix.getSpeed();
    }

    /** Satellites in use, from the fix's "satellites" extra. */
    public int getUStates() {
        Location fix = fix();
        return fix == null || fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
    }

    public double getAccuracy() {
        Location fix = fix();
        return fix == null ? 0 : fix.getAccuracy();
    }
}
