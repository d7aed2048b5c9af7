/*
 * Stand-in for the Baidu map SDK's download record (com.baidu.mapapi.map.offline), part of a map
 * SDK that can't be had.
 */
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    /** 1 downloading, 2 waiting, 3 paused, 4 done. */
    public int status;
    /** Percent downloaded. */
    public int ratio;
    /** A newer map than the downloaded one is on the server. */
    public boolean update;
    public long serversize;
    public long size;

    MKOLUpdateElement copy() {
        MKOLUpdateElement copy = new MKOLUpdateElement();
        copy.cityID = cityID;
        copy.cityName = cityName;
        copy.status = status;
        copy.ratio = ratio;
        copy.update = update;
        copy.serversize = serversize;
        copy.size = size;
        return copy;
    }
}
