/*
 * Stand-in for the AMap SDK's CoordinateConverter (com.amap.api.maps), part of a map SDK that can't
 * be had. GPS (WGS-84) to GCJ-02 is work the project already holds: convert() hands on to
 * EvilTransform.
 */
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.cyrenex.android.common.util.EvilTransform;

public class CoordinateConverter {
    public enum CoordType {
        GPS
    }

    private LatLng source;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        this.source = latLng;
        return this;
    }

    public LatLng convert() {
        Location converted = EvilTransform.transform(source.latitude, source.longitude);
        return new LatLng(converted.getLatitude(), converted.getLongitude());
    }
}
