package com.cyrenex.android.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * So far just a simple class to show an Error message using a Toast
 */

public final class ErrorHandler {
	private static String LOG_TAG = "POP_ERROR";

	private static Context context;

	public static synchronized void init(Context c) {
		context = c.getApplicationContext();
	}

	/**
	 * Builds "message:throwableMessage", or "Error" when message is null. The toast is shown on the
	 * main thread, whatever thread calls this.
	 */
	public static void handleError(String message, Throwable t) {
		String msg = "Error";
		if (message != null) {
			msg = message;
			Ulog.w(LOG_TAG, message);
		}

		if (t != null) {
			Ulog.w(LOG_TAG, t);
			msg = msg + ":" + t.getMessage();
		}

		final String text = msg;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public static void handleError(String message) {
		handleError(message, null);
	}
}
