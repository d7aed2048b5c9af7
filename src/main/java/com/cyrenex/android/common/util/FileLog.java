/*
 * Writes messages to a file through java.util.logging, opening nothing until it is needed. log
 * does nothing while the status flag is false; on the first enabled call it sets up the Logger and
 * its handlers, then logs at INFO. close closes and removes the handlers, turns logging off and
 * clears every field, so a closed instance cannot be set up again. Subclasses change the output by
 * overriding initLog.
 */
package com.cyrenex.android.common.util;

import android.text.TextUtils;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileLog {
    protected String mTagStr;//标志
    protected String mPathStr;//目录
    protected String mNameStr;//名称
    /**
     * volatile, so a setStatus on one thread is seen by a log call on another. It defaults to
     * false, so nothing is written until setStatus(true).
     */
    private volatile boolean mStatusBln;//状态
    /**
     * Set only by init, from initLog's result. If initLog throws, it stays false and the next log
     * call tries again.
     */
    private boolean mInit = false;      //已经初始化
    protected Logger mLogger;           //Logger
    /**
     * 构造函数只保存参数，不执行实际打开文件的操作。真正打开文件是在FileLog.log
     * 中发现尚未初始化时，创建FileHandler；调用FileLog.close时关闭文件的句柄。
     */
    public FileLog(String tag, String pathStr, String nameStr) {
        mTagStr = tag;
        mPathStr = pathStr;//日志根目录
        mNameStr = nameStr;//日志的名字
    }

    /**
     * 写log
     */
    public void log(String message) throws Exception {
        // Being disabled is a silent no-op, and it is checked before the null test, so a null
        // message passes quietly while logging is off.
        if (!mStatusBln) {
            return;
        }
        if (!mInit) {
            init();
        }
        if (message == null || mLogger == null) {
            throw new NullPointerException("message null or no init");
        }
        mLogger.info(message);
    }

    /**
     * 初始化函数
     */
    void init() throws Exception {
        if (mInit) {
            return;
        } else {
            // After close both fields are null, so re-enabling and logging throws here.
            if (TextUtils.isEmpty(mNameStr) || TextUtils.isEmpty(mPathStr)) {
                throw new NullPointerException("name is null");
            }
            FileUtil.getIntance().mkdir(mPathStr);
            // Logger.getLogger returns the same Logger for the same name, so two FileLogs with one
            // file name share handlers, and closing one strips the other's handlers too.
            mLogger = Logger.getLogger(mNameStr);
            mInit = initLog();
        }
    }

    /**
     * 初始化的Logger
     */
    protected boolean initLog() throws Exception {
        mLogger.setLevel(Level.INFO);
        ConsoleHandler cHandler = new ConsoleHandler();
        cHandler.setLevel(Level.ALL);//显示所有的日志。
        // The console handler mirrors each record to standard error; the Logger also forwards
        // records to its parent's handlers by default.
        mLogger.addHandler(cHandler);

        //文件输出;
        FileHandler fileHandler = new FileHandler(mPathStr + "/" + mNameStr);
        // The FileHandler built just above treats path/name as a pattern and opens without append,
        // so an existing file is overwritten. Its IOException propagates out through init and log.
        fileHandler.setLevel(Level.INFO);
        mLogger.addHandler(fileHandler);
        return true;
    }

    /**
     * 关闭生成的FileHandler
     */
    public synchronized void close() {
        // Nothing to release before the first successful init.
        if (!mInit) {
            return;
        }
        try {
            Handler[] handlers = mLogger.getHandlers();
            for (Handler handler : handlers) {
                // Closing before removal flushes the file and releases its lock.
                handler.close();
                mLogger.removeHandler(handler);
            }
        } catch (Exception e) {
        }
        // Clearing the status makes later log calls return early instead of reaching the nulled
        // fields.
        mStatusBln = false;
        mInit = false;
        mLogger = null;
        mNameStr = null;
        mPathStr = null;
        mTagStr = null;
    }

    /**
     * 设置状态 决定是否记录日志
     */
    public void setStatus(boolean statusBln) {
        this.mStatusBln = statusBln;
    }

    /**
     * 当前状态 可以判断当前是否记录日志
     */
    public boolean getStatus() {
        return mStatusBln;
    }
}
