/*
 * Keeps an in-memory list of timestamped log lines fed by LogEvent posts on an EventBus. onEvent
 * accepts only type-1 events with a non-empty message, folds a repeat of the previous message into
 * the last entry, and trims the oldest entries once the list grows large. Updates run under the
 * singleton's monitor.
 */
package com.cyrenex.android.common.eventbus;

import android.text.TextUtils;

import org.greenrobot.eventbus.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogRecorder {
	private static LogRecorder instance;
	/**
	 * Once entries reaches 800, the first trimSize (200) entries are dropped, leaving 600.
	 */
	private static int maxEntries = 800;
	private static int trimSize = 200;
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss ", Locale.CHINA);

	private List<String> sourceEntries = new ArrayList<>();
	private List<String> entries = new ArrayList<>();
	private String lastMessage;

	private LogRecorder() {

	}

	public static LogRecorder getInstance() {
		if (instance == null) {
			synchronized (LogRecorder.class) {
				if (instance == null) {
					instance = new LogRecorder();
				}
			}
		}
		return instance;

	}

	@Subscribe
	public void onEvent(LogEvent event) {
		if (event.getType() != 1) {
			return;
		}
		String message = event.getMessage();
		// filter
		if (TextUtils.isEmpty(message)) {
			return;
		}
		if (!(TextUtils.isEmpty(null) || message.contains(null)
				|| TextUtils.isEmpty(null) || message.contains(null))) {
			return;
		}

		// The lock also serialises use of the shared static SimpleDateFormat and of lastMessage.
		synchronized (getInstance()) {
			StringBuilder builder = new StringBuilder();
			builder.append(timeFormat.format(new Date(event.getTime())));
			// A repeat replaces the last entry with the new time prepended: "10:00:00 : boot"
			// repeated at 10:00:05 becomes "10:00:05  10:00:00 : boot", so the times of repeats
			// stack up on one line.
			if (lastMessage != null && lastMessage.equals(message)) {
				builder.append(" ").append(entries.get(entries.size() - 1));
				entries.remove(entries.size() - 1);
				entries.add(builder.toString());
			} else {
				builder.append(": " + message);
				entries.add(builder.toString());
				lastMessage = message;
			}
			if (entries.size() >= maxEntries) {
				// subList is only a view, so it is copied into a new ArrayList to stand on its own
				// as the list.
				List<String> temp = entries.subList(trimSize, entries.size());
				entries = new ArrayList<String>(temp);
			}

		}
	}

}
