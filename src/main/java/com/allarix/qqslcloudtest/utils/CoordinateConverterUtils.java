/*
 * Converts a GPS coordinate into the map library's coordinate system with a new
 * CoordinateConverter on each call. The stored Context is needed only to construct that converter,
 * and nothing is cached between calls.
 */
package com.allarix.qqslcloudtest.utils;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

public class CoordinateConverterUtils {
    private Context context;

    public CoordinateConverterUtils(Context context) {
        this.context = context;
    }

    /**
     * 坐标转换
     *
     * @param latLng 需要转换的坐标
     * @return 转换后的坐标
     */
    public LatLng GPSToA(LatLng latLng) {
        //实例化转换
        CoordinateConverter converter = new CoordinateConverter(context);
        // 源坐标类型为 GPS
        converter.from(CoordinateConverter.CoordType.GPS);
        // 加入需要转换的坐标
        converter.coord(latLng);
        // 执行转换操作
        return converter.convert();
    }

}
