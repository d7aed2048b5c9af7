/*
 * Stand-in for the AMap SDK's icon factory (com.amap.api.maps.model), part of a map renderer that
 * can't be had.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
