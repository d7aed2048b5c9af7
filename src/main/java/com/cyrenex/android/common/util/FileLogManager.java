/*
 * Process-wide registry mapping tags to FileLog instances, with one master switch. log checks the
 * switch, rejects an empty tag or message, then forwards to the FileLog registered under the tag,
 * skipping unknown tags. close(tag) closes that FileLog but leaves it registered.
 */
package com.cyrenex.android.common.util;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FileLogManager {
    private static FileLogManager sManager;

    /**
     * The ConcurrentHashMap lets addLog, log and close run on different threads without extra
     * locking.
     */
    private ConcurrentMap<String, FileLog> mMap;
    /**
     * Starts true; when it is false, log returns before any argument check.
     */
    private boolean mLogOnBln;

    private FileLogManager() {
        mLogOnBln = true;
        mMap = new ConcurrentHashMap<String, FileLog>();
    }

    public static FileLogManager getIntance() {
        if (sManager == null) {
            synchronized (FileLogManager.class) {
                if (sManager == null) {
                    sManager = new FileLogManager();
                }
            }
        }
        return sManager;
    }

    /**
     * 日志
     */
    public void log(String tag, String message) throws Exception {
        if (!mLogOnBln) {
            return;
        }
        // Arguments are checked before the lookup, so an empty message throws even for an
        // unregistered tag.
        check(tag, message);
        FileLog log = mMap.get(tag);
        if (log == null) {
            return;
        }
        log.log(message);
    }

    /**
     * 关闭文件，调用close会调用到FileLog.close，此时日志文件会关闭文件的句柄。
     */
    public void close(String tag) {
        // The closed FileLog stays mapped; because close turns its status off, later log calls for
        // that tag do nothing.
        FileLog log = mMap.get(tag);
        if (log != null) {
            log.close();
        }
    }

    public boolean addLog(String tag, FileLog log) {
        if (TextUtils.isEmpty(tag) || log == null) {
            return false;
        }
        // Replaces any FileLog already under the tag without closing it.
        mMap.put(tag, log);
        return true;
    }

    private void check(String tag, String message) throws NullPointerException {
        if (TextUtils.isEmpty(tag)) {
            throw new NullPointerException("tag null");
        }
        if (TextUtils.isEmpty(message)) {
            throw new NullPointerException("message null");
        }
    }

    public void setLogOn(boolean logOn) {
        this.mLogOnBln = logOn;
    }

    public boolean getLogOn() {
        return mLogOnBln;
    }
}
