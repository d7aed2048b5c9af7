package com.cyrenex.android.common.beans;

import android.location.Location;

/**
 * A location the SDK hands out; subclasses say how two of them are ordered.
 */
public abstract class WzLocation extends Location implements Comparable {

    public WzLocation(Location l) {
        super(l);
    }

    public WzLocation(String provider) {
        super(provider);
    }
}
