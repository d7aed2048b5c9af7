/*
 * Location technologies, each with a fixed numeric id; GNSS is the only one, with id 1.
 */
package com.cyrenex.android.common.beans;

public enum WzLocationTech {
    GNSS(1);

    private final int id;

    WzLocationTech(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
