/*
 * Formats byte counts as K or M strings, reads a file's size through an input stream, and sums a
 * list of doubles; SlidingWindowUtils uses getSum for its window mean.
 */
package com.allarix.qqslcloudtest.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class SizeUtils {
    /**
     * 根据数据大小转为不同格式的数据大小
     *
     * @param datasize
     * @return
     */
    public static String getDataSize(long datasize) {
        // Integer division truncates below 1 MiB: 1500 gives "1K" and 1023 gives "0K"; 1572864
        // gives "1.5M".
        if (datasize < 1024 * 1024) {
            return String.format("%dK", datasize / 1024);
        } else {
            return String.format("%.1fM", (double) datasize / 1024 / 1024);
        }
    }
    public static long getFileSizes(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        } else {
            // A missing file is created empty and 0 is returned.
            f.createNewFile();
            System.out.println("文件夹不存在");
        }
        return size;
    }
    /**
     * 求list集合的和
     * @param list 要求和的集合 list
     * @return sum  集合的和
     */

    public static  double  getSum(List<Double> list){
        double sum=0;
        for (int i = 0; i < list.size(); i++) {
            sum+=list.get(i);
        }
        return sum;
    }
}
