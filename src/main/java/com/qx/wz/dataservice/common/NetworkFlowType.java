package com.qx.wz.dataservice.common;

/**
 * Directions of counted traffic: the NTRIP stream in and out, and the rest.
 */
public enum NetworkFlowType {
    /**
     * IN and OUT match the type strings that REST volumes are counted under.
     */
    IN_NTRIP, OUT_NTRIP, IN, OUT
}
