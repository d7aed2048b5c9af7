package com.cyrenex.android.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Static helper that writes log text to a file. The file log is registered lazily on the first
 * write rather than when the class loads.
 */
public final class ULogUtil {
    public static boolean flag = true;
    public static FileLogManager mLogManager = null;
    public static final String QXLOG = "qx_rtcm.log";

    static {
        mLogManager = FileLogManager.getIntance();
    }

    /**
     * Registers the file log under QXLOG and clears flag so later writes skip this step. getSdLog
     * returns null unless Ulog.isDebug is true, and that result is registered as is.
     */
    public static void init() {
        FileLog log = getSdLog(QXLOG, getPath(), QXLOG);
        mLogManager.addLog(QXLOG, log);
        flag = false;
    }

    /**
     * Builds a new directory for each init, shaped <root>/qx_log/<yyyy_MM_dd>/<model>_<HH_mm_ss>.
     * Spaces are dropped from the model and underscores become hyphens, so the only underscore
     * separates model from time.
     */
    public static String getPath() {
        String logPath = setPath(null) + "/qx_log";
        String date = TimeUtil.getNowTime("yyyy_MM_dd");
        String time = TimeUtil.getNowTime("HH_mm_ss");
        String model = Build.MODEL.replaceAll(" ", "").replaceAll("_", "-");
        return logPath + "/" + date + "/" + model + "_" + time;
    }

    /**
     * Returns the external storage root when it is mounted. Otherwise it falls back to the app
     * files directory, which throws NullPointerException for a null context; getPath passes null.
     */
    public static String setPath(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdDir = Environment.getExternalStorageDirectory();
            return sdDir.getPath();
        } else {
            return getRomPath(context);
        }
    }

    public static String getRomPath(Context context) {
        if(context == null) {
            throw  new NullPointerException("context is null");
        }

        File file = context.getFilesDir();
        return file.getAbsolutePath();
    }

    public static void writeLog2Sd(String log) {
        writeLog2Sd("", log);
    }

    public static void writeLog2Sd(String tag, String log) {
        if (flag) {
            // With no storage mounted there is no path yet: the write goes on, and a later one
            // tries again.
            try {
                init();
            } catch (NullPointerException e) {
                e.getStackTrace();
            }
        }
        // A blank tag routes the text to the default QXLOG file log.
        if (StrUtil.isBlank(tag)) {
            tag = QXLOG;
        }
        // Blank messages are never written.
        if (StrUtil.isNotBlank(log)) {
            try {
                FileLogManager.getIntance().log(tag, log);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Get Sd Card log
     *
     * @param key  The key is log tag
     * @param path The path where log is saved
     * @param name The log file's name
     * @return the FileLogger, or null when debug is off
     */
    public static FileLog getSdLog(String key, String path, String name) {
        FileLog fileLogManager = null;
        if (Ulog.isDebug) {
            fileLogManager = new FileLogOnlyMessage(key, path, name);
            fileLogManager.setStatus(true);
        }
        return fileLogManager;
    }
}
