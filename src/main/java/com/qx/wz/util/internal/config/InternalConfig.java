package com.qx.wz.util.internal.config;

/**
 * Switches of the SDK itself.
 */
public class InternalConfig {
    private static final InternalConfig INSTANCE = new InternalConfig();

    /**
     * Volatile, so every thread reads the latest value without locking; it starts enabled.
     */
    private volatile boolean uploadEnabled = true;

    public static InternalConfig getInstance() {
        return INSTANCE;
    }

    /** Whether the uploaders send what the data services keep. */
    public boolean isUploadEnabled() {
        return uploadEnabled;
    }
}
