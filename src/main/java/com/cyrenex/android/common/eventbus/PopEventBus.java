/*
 * Process-wide EventBus subclass whose debug helpers build a log text from a message and an
 * optional stack trace. They post that text as a type-1 LogEvent, which the registered LogRecorder
 * stores, and also send it to Ulog.
 */
package com.cyrenex.android.common.eventbus;

import android.text.TextUtils;

import com.cyrenex.android.common.util.Ulog;
import org.greenrobot.eventbus.EventBus;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PopEventBus extends EventBus {

	private PopEventBus() {
	}

	/**
	 * volatile, so the double-checked getDefault sees the bus only after it has been fully built
	 * and registered.
	 */
	private static volatile PopEventBus defaultInstance;

	public static PopEventBus getDefault() {
		if (defaultInstance == null) {
			synchronized (PopEventBus.class) {
				if (defaultInstance == null) {
					// published only once LogRecorder listens
					PopEventBus bus = new PopEventBus();
					bus.register(LogRecorder.getInstance());
					defaultInstance = bus;
				}
			}

		}
		return defaultInstance;
	}

	public static void debug(String message) {
		debug(message, null);
	}

	public static void debug(Throwable throwable) {
		debug(null, throwable);
	}

	/**
	 * Example: debug("x", null) posts "x\n", and debug(null, e) posts only e's stack trace. With
	 * both null it posts an empty string, which LogRecorder ignores.
	 */
	public static void debug(String message, Throwable throwable) {
		StringBuilder logContent = new StringBuilder();
		if (!TextUtils.isEmpty(message)) {
			logContent.append(message).append("\n");
		}
		if (throwable != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			throwable.printStackTrace(writer);
			logContent.append(stringWriter.toString());
		}
		PopEventBus.getDefault().post(new LogEvent(1, logContent.toString()));
		// Ulog gets the raw message, not the newline-terminated text; when there is a throwable,
		// Ulog gets it separately at error level.
		if (throwable == null) {
			Ulog.i("PopEventBus", message);
		} else {
			Ulog.e("PopEventBus", message, throwable);
		}
	}
}
