/*
 * Counts network traffic in bytes. Request and response streams are wrapped so every single-byte
 * read or write is tallied, and the total is logged when the stream is closed. Response header
 * sizes are counted separately. Each figure is posted as a LogEvent on the event bus. When the
 * static flag is on at class load, each figure is also appended to a timestamped file on external
 * storage.
 */
package com.cyrenex.android.net.connector;

import android.os.Environment;

import com.cyrenex.android.common.eventbus.LogEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NetworkFlowStat {
	/**
	 * Read by the static block once at class load; setting it later still enables counting and
	 * events but no file is opened.
	 */
	public static boolean LOG_NETWORKFLOW_COUNT = false;

	public static final String IN = "IN";
	public static final String OUT = "OUT";
	private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
	private static PrintStream mPrintStream;
    private static final String TAG = "NetworkFlowStat";

    static {
        try {
            if (LOG_NETWORKFLOW_COUNT) {
                File sdcardDate = Environment.getExternalStorageDirectory();
                File logDirectory = new File(sdcardDate.getAbsolutePath() + "/location/");
                if (!logDirectory.exists()) {
                    logDirectory.mkdir();
                }
				File logFile = new File(logDirectory.getAbsolutePath() + "/"
								 + mSimpleDateFormat.format(new Date()) + ".networkflow");

				mPrintStream = new PrintStream(new FileOutputStream(logFile,
								true));
			}
		} catch (Exception e) {
			Ulog.e(TAG, "Failed to create log file", e);
		}
	}



    /**
     * 统计响应头的流量
     * 
     * @param headers
     *            响应头
     */
	public static void countSize(Map<String, List<String>> headers) {
		// Adds the byte lengths of every header name and every value, then logs the sum as
		// incoming traffic.
		if (LOG_NETWORKFLOW_COUNT && headers != null) {
			int count = 0;
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				count += entry.getKey().getBytes().length;
				List<String> l = entry.getValue();
				if (l != null) {
					for (String s : l) {
						count += s.getBytes().length;
					}
				}
			}
			logVolume(IN, count);
		}
	}

    /**
     * 记录流量到SDCARD日志，并通过事件总线发送
     * 
     * @param type
     *            方向（IN/OUT）
     * @param value
     *            数据量
     */
	private static void logVolume(String type, long value) {
		// The file is opened only when the flag was on as the class loaded.
		if (LOG_NETWORKFLOW_COUNT && mPrintStream != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(mSimpleDateFormat.format(new Date()));
			sb.append(",");
			sb.append(type);
			sb.append(",");
			sb.append(value);
			mPrintStream.println(sb.toString());
		}
        // The event is posted on each call, even when file logging is off.
        PopEventBus.getDefault().post(new LogEvent(11, type, String.valueOf(value)));
	}
	
	/**
	 * Only read() is overridden, so the buffered wrapper's block reads fall back to InputStream's
	 * byte-by-byte default and each byte is counted.
	 */
	public static class InputStreamWrapper extends InputStream {
		private InputStream mInputStream;
		private long size;

		public InputStreamWrapper(InputStream is) {
			mInputStream = is;
		}

		@Override
		public int read() throws IOException {
			int b = mInputStream.read();
			if (b >= 0) {
				size++;
			}
			return b;
		}

		@Override
		public void close() throws IOException {
			// The total is reported once per close.
			logVolume(IN, size);
			mInputStream.close();
		}
	}

	/**
	 * Only write(int) is overridden, so block writes go one byte at a time through it and each
	 * byte is counted.
	 */
	public static class OutputStreamWrapper extends OutputStream {
		private OutputStream mOutputStream;
		private long size;

		public OutputStreamWrapper(OutputStream os) {
			mOutputStream = os;
		}

		@Override
		public void write(int oneByte) throws IOException {
			mOutputStream.write(oneByte);
			size++;
		}

		@Override
		public void close() throws IOException {
			logVolume(OUT, size);
			mOutputStream.close();
		}
	}
}
