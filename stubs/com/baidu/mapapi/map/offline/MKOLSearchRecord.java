/*
 * Stand-in for the Baidu map SDK's city record (com.baidu.mapapi.map.offline), part of a map SDK
 * that can't be had: a city of the offline catalogue.
 */
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    /** Bytes of the city's offline map. */
    public long dataSize;
    /** The cities of a province; null for a city. */
    public ArrayList<MKOLSearchRecord> childCities;
}
