/*
 * Keeps a window of up to 30 elevation samples per list. A new sample is accepted only if it lies
 * near the window mean, and a static counter of rejections in a row is shared across all calls and
 * lists.
 */
package com.allarix.qqslcloudtest.utils;

import java.util.List;

public class SlidingWindowUtils {
    //连续高度异常的次数
    public static int elevationErrorNumber = 0;

    /**
     * Mutates and returns windowList, holding at most 30 samples; useSatellite selects the
     * satellite source and useBarometer the barometer source, and exactly one must be true or
     * nothing changes.
     */
    public static List<Double> getSlidingWindowList(List<Double> windowList, int gpsNumber, int glonassNumber , double speed, double elevation, boolean useSatellite, boolean useBarometer) {
        //以气压数据来更新高度信息

        if(useBarometer && !useSatellite && elevation!=Double.MIN_VALUE && elevation!=0){
                //滑动窗口来校对气压异常数据
                if (windowList.size()<30){
                    windowList.add(elevation);
                }else{
                    // Once the window is full, a sample within 20 of the mean is accepted, and
                    // after three rejections in a row the next one is accepted regardless. With a
                    // mean of 100, three readings of 130 are rejected and a fourth is taken.
                    double listAverageValue=SizeUtils.getSum(windowList)/windowList.size();
                    //用滑动窗口气压和校对气压值来比较误差
                    if(Math.abs(listAverageValue-elevation)<20d || elevationErrorNumber == 3){
                            // The left shift drops the oldest sample at index 0 and puts the new
                            // one at the end, so the size stays 30.
                            for (int i = 0; i < windowList.size()-1; i++) {
                                windowList.set(i,windowList.get(i + 1));
                            }
                        windowList.set(windowList.size()-1,elevation);
                        elevationErrorNumber=0;
                    }else {
                        elevationErrorNumber++;
                    }
                }
        }
        //卫星数据更新高度数据
        if(useSatellite && !useBarometer && gpsNumber!=0 && glonassNumber !=0 && speed < 10){
            //滑动窗口来校对卫星高度异常数据
            if (windowList.size()<30){
                windowList.add(elevation);
            }else{
                double listAverageValue=SizeUtils.getSum(windowList)/windowList.size();
                //用滑动窗口平均值和当前高度值来比较误差
                if(Math.abs(listAverageValue-elevation)<20d || elevationErrorNumber == 3){
                    for (int i = 0; i < windowList.size()-1; i++) {
                        windowList.set(i,windowList.get(i + 1));
                    }
                    windowList.set(windowList.size()-1,elevation);
                    elevationErrorNumber=0;
                }else {
                    elevationErrorNumber++;
                }
            }
        }
    return windowList;
    }}
