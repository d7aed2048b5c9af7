/*
 * Runs a Bluetooth satellite-receiver session as a started service. Each start builds a new
 * BleManager subclass, initialises it against the main activity, scans for receivers and begins a
 * refresh that repeats once per second. The scan callback fills deviceList and bluetoothdeviceList
 * in step. Each refresh tick copies the receiver's readings into the shared Bluetooth object held
 * by Control, and reconnects when a scanned device matches the saved MAC. BeidouManager's status
 * callback sets the status field and resets or restores the MAC and the connected flag, which the
 * next tick reads.
 */
package com.allarix.qqslcloudtest.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.olinkstar.bdsview.BleManager;
import com.olinkstar.bdsview.BleScanCallback;
import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.entity.Device;
import com.allarix.qqslcloudtest.utils.CoordinateConverterUtils;
import com.allarix.qqslcloudtest.utils.ShowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BeidouService extends Service {

    /**
     * Refresh period in milliseconds, used for the first post and for every repost.
     */
    private int TIME = 1000;
    /**
     * Static so the static closeServe can disconnect it; each onStartCommand replaces it with a
     * new manager.
     */
    private static BeidouManager m_subbdsview;
    private Timer timer;
    private TimerTask task;
    /**
     * Static handler on which the refresh reposts itself; closeServe, onDestroy and a new start
     * all remove callbacks from it.
     */
    private static Handler handler = new Handler();
    private static Runnable runnable;
    /**
     * Devices kept by the scan, as entities holding a MAC and a name; published on every tick and
     * emptied by status 32.
     */
    private List<Device> deviceList = new ArrayList<>();
    /**
     * Raw BluetoothDevice for each kept scan hit, so the refresh has an object to pass to
     * BleConnect when an address equals the saved MAC.
     */
    private List<BluetoothDevice> bluetoothdeviceList = new ArrayList<>();
    /**
     * Addresses used to skip devices already kept; refilled from deviceList on every scan result
     * and emptied by status 32.
     */
    private List<String> deviceMacList = new ArrayList<>();
    /**
     * Last bleStatus from OnSdkRunStatusChange, copied to the shared Bluetooth object on each
     * tick.
     */
    private int status;

    @Override
    public IBinder onBind(Intent intent) {
        // The service works only in started mode, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The manager is built and initialised before the scan and the refresh, because both call
        // into it.
        m_subbdsview = new BeidouManager();
        m_subbdsview.InitSdk(Control.getInstance().getMainActivity());
        m_subbdsview.BleInit();
        bleScan();
        PowerAndRssi();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * stopSelf leads to onDestroy, which ends the refresh but leaves the Bluetooth link open;
     * closeServe is the path that disconnects.
     */
    public void stopSlfe() {
        this.stopSelf();
    }

    /**
     * 停止定时刷新并断开蓝牙连接
     */
    public static void closeServe() {
        // The null checks cover a call before any start. This does not stop the service itself.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (m_subbdsview != null) {
            m_subbdsview.BleDisConnect();
        }
    }

    public void bleScan() {
        // Results arrive through the callback below, which adds to deviceList and
        // bluetoothdeviceList together.
        m_subbdsview.BleScan(1000L, new BleScanCallback() {
            @Override
            public void onStartScan() {
                Log.v("onBLeScanResult", "onBLeScanResult onStartScan");
            }

            @Override
            public void onStopScan() {
                Log.v("onBLeScanResult", "deviceList" + deviceList.toString());
                Log.v("onBLeScanResult", "onBLeScanResult onStopScan");
            }

            @Override
            public void onBLeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The known-address list is rebuilt from deviceList before the duplicate check, so
                // a device kept by an earlier result is skipped.
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceMacList.add(deviceList.get(i).getDeviceMac());
                }
                if (deviceMacList == null || device == null) {
                    return;
                }
                // A device without a name or address is dropped, because the filter below calls
                // getName and the lists are matched by address.
                if (device != null && (device.getName() == null || device.getAddress() == null)) {
                    return;
                }
                if (!deviceMacList.contains(device.getAddress())) {
                    // Only names containing "M1 3.3.0" are kept. A device named "X M1 3.3.0" with
                    // a new address joins both lists, and the same address seen again is ignored.
                    if (device.getName().indexOf("M1 3.3.0") != -1) {
                        Device newDevice = new Device();
                        newDevice.setDeviceMac(device.getAddress());
                        newDevice.setDeviceName(device.getName());
                        deviceList.add(newDevice);
                        bluetoothdeviceList.add(device);
                        Log.v("onBLeScanResult", "onBLeScanResult:" + newDevice.toString());
                        Log.v("onBLeScanResult", "onBLeScanResult:" + device.getName() + "--" + device.getAddress());
                    }
                }
            }
        });
    }

    private void PowerAndRssi() {
        // A new start replaces the running refresh instead of adding a second one.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reposting comes before the work, so the loop keeps running when a tick
                    // throws: the catch below swallows the exception, and nothing else would post
                    // the runnable again.
                    handler.postDelayed(this, TIME);
                    if (m_subbdsview != null) {
                        Bluetooth bluetooth = Control.getInstance().getBluetooth();
                        bluetooth.setElectricity(m_subbdsview.GetDevicePower());
                        bluetooth.setSignal(m_subbdsview.GetBleRssi());
                        CoordinateConverterUtils converterUtils = new CoordinateConverterUtils(getApplicationContext());
                        LatLng latLng = converterUtils.GPSToA(new LatLng(m_subbdsview.GetLatitude(), m_subbdsview.GetLongitude()));
                        bluetooth.setLongitude(latLng.longitude);
                        bluetooth.setLatitude(latLng.latitude);
                        // Elevation defaults to 0. A connected receiver gives its altitude minus
                        // 40, so an altitude of 100 gives 60. When the gps flag is also set, the
                        // stored gps elevation wins because it is assigned last.
                        double elevation = 0;
                        if(bluetooth.isBluetoothConnected()){
                            elevation = m_subbdsview.GetAltitude() - 40;
                        }
                        if(bluetooth.isBluetoothConnected_gps()){
                            elevation = bluetooth.getElevation_gps();
                        }
                        bluetooth.setElevation(elevation);
                        bluetooth.setModel(m_subbdsview.getMode());
                        bluetooth.setSpeed(m_subbdsview.getSpeed());
                        bluetooth.setNumber(m_subbdsview.getUStates());
                        bluetooth.setAccuracy(m_subbdsview.getAccuracy());
                        bluetooth.setDeviceList(deviceList);
                        bluetooth.setStatus(status);
                        // Auto-reconnect runs only while the link is down and a MAC is saved. The
                        // empty MAC set by status 32 turns it off.
                        if (!bluetooth.isBluetoothConnected() && !bluetooth.getMac().equals("")) {
                            BluetoothDevice device = null;
                            // The loop never breaks, so if several entries share the address, the
                            // last one wins and its name is stored.
                            for (int i = 0; i < bluetoothdeviceList.size(); i++) {
                                if (bluetoothdeviceList.get(i).getAddress().equals(bluetooth.getMac())) {
                                    device = bluetoothdeviceList.get(i);
                                    bluetooth.setName(device.getName());
                                }
                            }
                            // A receiver the last scan did not find is tried again on a later tick.
                            if (device != null) {
                                m_subbdsview.BleConnect(device, 1000L);
                                // The flag is set right after BleConnect is called, so later ticks
                                // skip this block until status 32 clears the flag.
                                bluetooth.setIsBluetoothConnected(true);
                            }
                        }

                        Control.getInstance().setBluetooth(bluetooth);
                        Log.i("nPower123", deviceList.toString());
                        Log.i("nPower123", bluetooth.getJson());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, TIME);
    }
    @Override
    public void onDestroy() {
        // The timer is cancelled only if one was set. Removing the runnable stops the refresh, but
        // disconnecting is left to closeServe.
        super.onDestroy();
        Log.v("BeidouService", "服务关闭");
        if (timer != null) {
            timer.cancel();//停止计时器
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * An inner class, so the callback can write the service's status field and lists and can reach
     * getResources and getSharedPreferences.
     */
    class BeidouManager extends BleManager {

        @Override
        public void OnSdkRunStatusChange(final int type, final int bleStatus)
        {
            // Stored before the switch, so the refresh reports every status, including the ones
            // the switch ignores.
            status = bleStatus;
            Log.i("bluetoothstate",bleStatus+"");
            final Bluetooth bluetooth = Control.getInstance().getBluetooth();
            switch (bleStatus)
            {
                case 2:
                    ShowToast.showToast(Control.getInstance().getMainActivity(), getResources().getString(R.string.bluetooth_unsupport), 500);
                    break;
                case 1:
                    break;
                case 3:
                case 4:
                    break;
                case 32:
                    // Status 32 clears the saved MAC and both scan lists and marks the link down.
                    bluetooth.setMac("");
                    deviceList.clear();
                    deviceMacList.clear();
                    bluetooth.setIsBluetoothConnected(false);
                    Control.getInstance().setBluetooth(bluetooth);

                    Log.i("close","蓝牙已断开");
                    break;
                // Statuses 17, 16, 35 and 33 fall through to a single break and change nothing
                // beyond the status field.
                case 17:

                case 16:

                case 35:

                case 33:
                    break;
                case 34:
                    // Status 34 restores the MAC from the "config" preferences, or an empty string
                    // if none was saved, and marks the link up.
                    SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                    bluetooth.setMac(sp.getString("mac", ""));
                    bluetooth.setIsBluetoothConnected(true);
                    Control.getInstance().setBluetooth(bluetooth);

                    Log.i("close","蓝牙已链接");
                    break;
                default:
                    break;
            }
        }
    }
}
