/*
 * Static helpers for an Android app: permission checks, device and phone identifiers, package
 * metadata, MD5 hex signing, a signed map request URL, random values in a range, and Bluetooth,
 * Wi-Fi and mobile-data switching. Each method works on its own with no shared mutable state, and
 * many take a Context to reach system services or the PackageManager. Lookup failures mostly turn
 * into an empty or default string, while getVersionCode and md5 throw an Error instead.
 */
package com.cyrenex.android.common.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * @Description 公共工具类
 */
public class PublicLib {

    /**
     * Can be checked in one call with allPermissionsGranted.
     */
    public static final String[] WIFI_REQUIRED_PERMISSIONS = new String[]{
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CHANGE_WIFI_STATE"};

    /**
     * 检查权限
     */
    public static boolean allPermissionsGranted(Context context, String permissions[]) {
        // Stops at the first permission not granted; an empty array gives true.
        for (String permission : permissions) {
            if (!permissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查是否取得已经有相应权限
     */
    public static boolean permissionGranted(Context context, String permission) {
        // checkCallingOrSelfPermission also counts the permission as granted when this app itself
        // holds it, not only an IPC caller.
        return PackageManager.PERMISSION_GRANTED == context
                .checkCallingOrSelfPermission(permission);
    }

    /**
     * 获取mac 地址
     *
     * @param mac mac地址
     * @return mac地址转换后的id(各段按16进制解析后以10进制拼接，前缀wifi，例如：00:12:34:56:78:ab,
     * =>wifi0185286120171)
     */
    public static String getMacAddress(String mac) {
        // Segments are not zero-padded in the output, so "0a" adds "10" and "00" adds "0". A
        // non-hex segment throws NumberFormatException.
        String[] str = mac.split(":");
        StringBuilder macA = new StringBuilder();
        macA.append("wifi");
        for (int i = 0; i < str.length; i++) {
            int value = Integer.parseInt(str[i], 16);
            macA.append(value);
        }
        return macA.toString();
    }

    /**
     * 获取关于用户设备的唯一标识
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();

        // A null id from the telephony service becomes an empty string.
        return deviceId == null ? "" : deviceId;
    }

    /**
     * 获取App Key
     *
     * @param context
     * @return
     */
    public static String getAppKey(Context context) {
        String appKey = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
                            | PackageManager.GET_CONFIGURATIONS).applicationInfo;
            // The meta-data value goes through toString, so a numeric manifest value comes back as
            // its decimal text. A missing bundle or key leaves the empty default.
            Object val = applicationInfo.metaData == null ? null : applicationInfo.metaData.get("com.cyrenex.api.appKey");
            if (val != null) {
                appKey = val.toString();
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return appKey;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (NameNotFoundException e) {
            // Failing to find this app's own package is thrown as an Error, not a checked
            // exception.
            throw new Error("Get versionCode error : " + e.getMessage());
        }
    }

    /**
     * 获取App 版本
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (NameNotFoundException e) {
        }

        // A null or empty versionName, including one left by a lookup failure, becomes "1.0.0".
        if (TextUtils.isEmpty(versionName)) versionName = "1.0.0";

        return versionName;
    }

    /**
     * 获取App 包名
     *
     * @param context
     * @return
     */
    public static String getAppPackageName(Context context) {
        String packageName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // Falls back to a fixed package name when the lookup fails or gives an empty name.
        if (TextUtils.isEmpty(packageName)) packageName = "com.qx.wz.rtcm";

        return packageName;
    }

    /**
     * 获取MD5格式的sign
     *
     * @param str 源字符串
     * @return 返回MD5摘要的16进制字符串
     */
    public static String md5(String str) {

        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on platforms with different defaults.
            digest = md.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new Error("No MD5 support in this VM.");
        }
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < digest.length; i++)  // 转16进制字符串
        {
            // Masking with 0xFF maps a negative byte into 0 to 255. Byte -1 gives "ff", and byte
            // 10 gives "a", which is padded to "0a". Every byte yields two characters, so the
            // 16-byte digest becomes 32 hex characters.
            String h = Integer.toHexString(0xFF & digest[i]);
            if (h.length() == 1) {
                hexString.append("0");
                hexString.append(h.charAt(h.length() - 1));
            } else {
                hexString.append(h.substring(h.length() - 2));
            }
        }
        return hexString.toString();

    }

    /**
     * 生成请求地图接口的URL
     *
     * @return String URL
     */
    public static String generateMapRequestUrl() {

        String key = "B023B173VP";

        StringBuilder sb = new StringBuilder();
        // The sign input is "openapi", the key and a fixed suffix joined with no separators.
        sb.append("openapi").append(key).append("@MAP_API_SECRET_PLACEHOLDER");

        String sign = md5(sb.toString());
        // The same key goes into poiid and its MD5 sign into sign, with channel openapi.
        sb = new StringBuilder("https://203.130.47.12/ws/mapapi/indoor_maps?output=json&poiid=" + key + "&sign=" + sign + "&channel=openapi&allfloors=true&servicetype=autonavi");

        return sb.toString();
    }

    /**
     * 通过sourceid 获取层数
     *
     * @return
     */
    public static Map<String, Integer> getSourceIdToLayer() {
        // Builds a new HashMap on each call, so callers may change it freely. Ten source ids map
        // to layers -3 to -1 and 1 to 7, with no layer 0.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("GD0000320100300001", -3);
        map.put("GD0000320100200001", -2);
        map.put("GD0000320100100001", -1);
        map.put("GD0000320110100002", 1);
        map.put("GD0000320110200003", 2);
        map.put("GD0000320110300004", 3);
        map.put("GD0000320110400005", 4);
        map.put("GD0000320110500006", 5);
        map.put("GD0000320110600007", 6);
        map.put("GD0000320110700008", 7);
        return map;
    }

    /**
     * 显示随机生成的的整数值。
     *
     * @param iStart The bottom of the range.
     * @param iEnd   The top of the range.
     */
    public static void showRandomInteger(int iStart, int iEnd, Random rand) {
        if (iStart > iEnd)
            throw new IllegalArgumentException("Start cannot exceed End.");

        //get the range, casting to long to avoid overflow problems
        long range = (long) iEnd - (long) iStart + 1;

        // compute a fraction of the range, 0 <= frac < range
        long fraction = (long) (range * rand.nextDouble());
        // Example: iStart 1 and iEnd 6 give range 6 and fraction 0 to 5, so the number falls in 1
        // to 6.
        int randomNumber = (int) (fraction + iStart);
    }

    /**
     * 显示随机生成的的double 值
     *
     * @param dStart 最小值
     * @param dEnd   最大值
     * @param rand   对象
     * @return 随机的值
     */
    public static double showRandomNumber(double dStart, double dEnd, Random rand) {
        if (dStart > dEnd)
            throw new IllegalArgumentException("Start cannot exceed End.");

        // nextDouble is below 1, so results lie in [dStart, dEnd), and equal bounds always give
        // dStart.
        return dStart + (dEnd - dStart) * rand.nextDouble();
    }

    /**
     * 蓝牙是否可用
     */
    public static boolean isBtAvailable() {
        // No default adapter, as on a device without Bluetooth, counts as unavailable.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * 设置蓝牙
     *
     * @param enable
     * @return
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False on a device with no Bluetooth adapter. Returns true when the adapter is already in
        // the requested state.
        if (mBluetoothAdapter == null) {
            return false;
        }
        boolean enabled = mBluetoothAdapter.isEnabled();
        if (enable && !enabled) {
            // enable and disable report whether the change was started, not that it has finished.
            return mBluetoothAdapter.enable();
        } else if (!enable && enabled) {
            return mBluetoothAdapter.disable();
        } else {
            // do nothing
            return true;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network gives false. Any exception, including a null service, is
            // swallowed and also leaves false.
            if (connectivity.getActiveNetworkInfo() != null) {
                available = connectivity.getActiveNetworkInfo().isAvailable();
            }
        } catch (Exception e) {

        }
        return available;
    }

    /**
     * 设置网络
     *
     * @param mContext
     */
    public static void setNetwork(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            // Wi-Fi is only ever switched on here, never off.
            wifiManager.setWifiEnabled(true);
        }
        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 通过反射调用ConnectivityManager的setMobileDataEnabled
        Method setMobileDataEnabled;
        try {
            // setMobileDataEnabled is not in ConnectivityManager's public API, so it is looked up
            // by name. Lookup, access and invocation failures are only logged as warnings.
            setMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabled.setAccessible(true);
            setMobileDataEnabled.invoke(conMgr, true);
        } catch (NoSuchMethodException e) {
            Ulog.w("set Mobile network failed", " " + e.getMessage());
        } catch (InvocationTargetException e) {
            Ulog.w("set Mobile network failed", " " + e.getMessage());
        } catch (IllegalAccessException e) {
            Ulog.w("set Mobile network failed", " " + e.getMessage());
        }
    }

    /**
     * 是否模拟了位置
     */
    public static boolean isLocationMock(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // Only the exact string "1" counts as mock locations being allowed.
        return value.equals("1");
    }

    /**
     * 查找可用的连接蓝牙
     *
     * @return
     */
    public static List<String> getBtBox(Set<BluetoothDevice> devices) {
        List<String> btBoxs = new ArrayList<String>();
        Iterator<BluetoothDevice> it = devices.iterator();
        while (it.hasNext()) {
            BluetoothDevice temp = it.next();
            // Null devices and devices with an empty name are skipped. Matches are names
            // containing a fixed substring, listed as name(address).
            if (temp != null && !TextUtils.isEmpty(temp.getName())) {
                if (temp.getName().contains("QX BeiDou Box")) {
                    btBoxs.add(temp.getName() + "(" + temp.getAddress() + ")");
                }
            }
        }
        return btBoxs;
    }

    /**
     * 获取IMEI
     *
     * @return 返回Null 代表出错，返回"" 代表不存在
     */
    public static String getIMEI(Context mContext) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a SecurityException when the phone-state permission is
            // missing, is logged and gives null.
            if (telephonyManager.getDeviceId() == null) {
                return "";
            } else {
                return telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            Ulog.w("get phone state:", "Fail to get IMEI:" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取Phone Number
     *
     * @return 返回Null 代表出错，返回"" 代表不存在
     */
    public static String getPhoneNum(Context mContext) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Same null and empty-string rules as getIMEI, applied to getLine1Number.
            if (telephonyManager.getLine1Number() == null) {
                return "";
            } else {
                return telephonyManager.getLine1Number();
            }
        } catch (Exception e) {
            Ulog.w("get phone state:", "Fail to get phone number:" + e.getMessage());
            return null;
        }
    }

    /**
     * 获得异常错误信息
     *
     * @param e 异常类
     * @return 异常的堆栈信息；异常为空时抛出NullPointerException
     */
    public static String getThrowableMsg(Throwable e) {
        if (e == null)throw new NullPointerException("e is null");
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        // The full trace, including causes, is written into the StringWriter and read back before
        // the PrintWriter is closed.
        e.printStackTrace(pw);
        String msg = writer.toString();
        pw.close();
        return msg;
    }
}
