package com.cyrenex.android.common.location;

import android.location.Location;

/**
 * A location that remembers the one it was derived from; a clone copies both, so changing the
 * clone's original leaves this one's untouched.
 */
public class PopLocation extends Location implements Cloneable {
    private Location originalLocation;

    public PopLocation(Location l, Location originalLocation) {
        super(l);
        this.originalLocation = originalLocation;
    }

    public Location getOriginalLocation() {
        return originalLocation;
    }

    @Override
    public PopLocation clone() {
        return new PopLocation(this, originalLocation == null ? null : new Location(originalLocation));
    }
}
