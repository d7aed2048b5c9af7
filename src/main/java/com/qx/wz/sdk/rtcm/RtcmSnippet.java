package com.qx.wz.sdk.rtcm;

/**
 * A piece of the RTCM stream handed to listeners: count bytes of buffer from offset.
 */
public class RtcmSnippet {
    private final byte[] buffer;
    private final int offset;
    private final int count;
    /**
     * The stamp is taken when the snippet is built, not when its bytes arrived.
     */
    private final long createTime = System.currentTimeMillis();

    /**
     * buffer is kept, not copied. The valid bytes run from offset to offset + count - 1.
     */
    public RtcmSnippet(byte[] buffer, int offset, int count) {
        this.buffer = buffer;
        this.offset = offset;
        this.count = count;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

    public long getCreateTime() {
        return createTime;
    }
}
