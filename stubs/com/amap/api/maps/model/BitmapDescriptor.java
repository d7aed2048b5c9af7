/*
 * Stand-in for the AMap SDK's marker icon (com.amap.api.maps.model), part of a map renderer that
 * can't be had: it holds the icon's bitmap.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
