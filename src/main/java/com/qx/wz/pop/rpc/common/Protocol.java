package com.qx.wz.pop.rpc.common;

public enum Protocol {
    /**
     * The format "rest" matches POPMessage's default protocol.
     */
    REST("rest");

    private final String format;

    Protocol(String format) {
        this.format = format;
    }

    /** The path segment and data format HttpConnectRequestCallable uses for this protocol. */
    public String getFormat() {
        return format;
    }
}
