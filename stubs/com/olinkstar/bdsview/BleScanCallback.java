/*
 * Stand-in for the scan callback of the Bluetooth GNSS receiver's SDK (com.olinkstar.bdsview), a
 * device SDK that can't be had.
 */
package com.olinkstar.bdsview;

import android.bluetooth.BluetoothDevice;

public interface BleScanCallback {
    void onStartScan();

    void onStopScan();

    void onBLeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
