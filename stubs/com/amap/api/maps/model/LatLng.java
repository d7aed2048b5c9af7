/*
 * Stand-in for the AMap SDK's LatLng (com.amap.api.maps.model), part of a map SDK that can't be
 * had: a latitude and longitude in degrees.
 */
package com.amap.api.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
