package com.cyrenex.android.common.eventbus;

/**
 * One log line posted on PopEventBus: its type (1 debug text, 11 network volume), the message and
 * the time it was made.
 */
public class LogEvent {
    private final int type;
    private final String message;
    private final long time = System.currentTimeMillis();

    public LogEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    /** For a named value, such as a flow direction and its byte count: "name,value". */
    public LogEvent(int type, String name, String value) {
        this(type, name + "," + value);
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }
}
