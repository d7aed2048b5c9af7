/*
 * Shifts latitude/longitude pairs with an offset formula built on the Krasovsky ellipsoid.
 * transformLat and transformLon compute offsets from polynomial and sine terms of the point's
 * displacement from a fixed reference. transform converts those offsets into degrees and adds them
 * to the input. The Location and PopLocation overloads keep the input's other fields and change
 * only latitude and longitude.
 */
package com.cyrenex.android.common.util;

import android.location.Location;

import com.cyrenex.android.common.location.PopLocation;

/****************************************************************************************************
 * 地图偏移的算法
 ***************************************************************************************************
 */
public class EvilTransform {

    private static double pi = 3.14159265358979324;
    // Krasovsky 1940
    // a = 6378245.0, 1/f = 298.3
    // b = a * (1 - f)
    // ee = (a^2 - b^2) / a^2;
    private static double semiMajorAxis = 6378245.0;
    private static double ee = 0.00669342162296594323;

    /**
     * The result is a new Location copied from src, so src itself is left unchanged.
     */
    public static Location transform(Location src) {
        return transform(src.getLatitude(), src.getLongitude(), src);
    }

    /**
     * Works on src.clone(). The shifted coordinates come from a separate Location and are copied
     * into the clone; when src has an original location, the clone's original is shifted in place
     * the same way.
     */
    public static PopLocation transformPopLocation(PopLocation src) {
        PopLocation result = src.clone();
        Location target = transform(result);
        result.setLatitude(target.getLatitude());
        result.setLongitude(target.getLongitude());
        if (src.getOriginalLocation() != null) {
            Location original = result.getOriginalLocation();
            Location shifted = transform(original);
            original.setLatitude(shifted.getLatitude());
            original.setLongitude(shifted.getLongitude());
        }
        return result;
    }

    public static Location transform(double wgLat, double wgLon) {
        return transform(wgLat, wgLon, null);
    }

    /**
     * Without src, the result has provider "EvilTransform" and default values for every field
     * other than the coordinates.
     */
    public static Location transform(double wgLat, double wgLon, Location src) {


        Location result;
        if (src != null) {
            result = new Location(src);
        } else {
            result = new Location("EvilTransform");
        }
        if (outOfChina(wgLat, wgLon)) {
            result.setLatitude(wgLat);
            result.setLongitude(wgLon);
            return result;
        }
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * pi;
        double magic = Math.sin(radLat);
        // magic is 1 - e² sin² φ, the term shared by both radii of curvature of the ellipsoid.
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the meridian radius a(1-e²)/magic^1.5 times pi/180, which turns the latitude
        // offset into degrees.
        dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - ee)) / (magic * sqrtMagic) * pi);
        // Longitude uses the prime-vertical radius a/sqrt(magic) times cos φ, the radius of the
        // parallel. At latitude 0, magic is 1, so one unit of dLon becomes 180/(6378245·pi) ≈
        // 8.98e-6 degrees.
        dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * pi);
        result.setLatitude(wgLat + dLat);
        result.setLongitude(wgLon + dLon);
        return result;
    }

    /**
     * x is the longitude offset and y the latitude offset passed in by transform; transform scales
     * the result into degrees.
     */
    static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
                + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    static boolean outOfChina(double lat, double lon) {
        return false;
    }

}
