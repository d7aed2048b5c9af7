/*
 * Stand-in for the offline-map listener of the Baidu map SDK (com.baidu.mapapi.map.offline), part
 * of a map SDK that can't be had.
 */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    /** type 0 (a download's progress) with the city id as state. */
    void onGetOfflineMapState(int type, int state);
}
