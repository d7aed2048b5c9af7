/*
 * Two formatters turn a count of seconds into a zero-padded clock string: getTimes gives HH:MM:SS
 * for anything under a day, and change gives MM:SS under an hour and HH:MM:SS from an hour up.
 */
package com.allarix.qqslcloudtest.utils;

public class TimeUtils {
    public static String getTimes(int seconds) {
        // One day (86400 s) or more is not printed as hours.
        if (seconds / 60 / 60 / 24 >= 1) {
            return "大于1天";
        }
        StringBuffer sb = new StringBuffer();
        // 转换小时
        sb.append(seconds / (60 * 60) < 10 ? "0" + seconds / (60 * 60) + ":" : seconds / (60 * 60) + ":");
        // 转换分钟
        seconds = seconds % (60 * 60);
        sb.append(seconds / 60 < 10 ? "0" + seconds / 60 + ":" : seconds / 60 + ":");
        // 转换秒
        seconds = seconds % 60;
        sb.append(seconds < 10 ? "0" + seconds : seconds + "");
        return sb.toString();
    }

    public static String change(int seconds) {
        // Examples: 5 gives "00:05", 45 gives "00:45", 125 gives "02:05".
        if (seconds < 10) return "00:0" + seconds;
        else if (seconds < 60) return "00:" + seconds;
        else if (seconds < 3600) {
            int x = seconds / 60;
            int y = seconds - x * 60;
            if (x < 10) {
                if (y < 10) return "0" + x + ":0" + y;
                else return "0" + x + ":" + y;
            } else {
                if (y < 10) return x + ":0" + y;
                else return x + ":" + y;
            }
        } else {
            // There is no day limit here: 90000 gives "25:00:00", and hours of 100 or more print
            // with more digits.
            int a = seconds / 3600;
            int b = seconds - a * 3600;
            int x = b / 60;
            int y = b - x * 60;
            if (a < 10) {
                if (x < 10) {
                    if (y < 10)
                        return "0" + a + ":0" + x + ":0" + y;
                    else
                        return "0" + a + ":0" + x + ":" + y;
                } else {
                    if (y < 10)
                        return "0" + a + ":" + x + ":0" + y;
                    else
                        return "0" + a + ":" + x + ":" + y;
                }
            } else {
                if (x < 10) {
                    if (y < 10)
                        return a + ":0" + x + ":0" + y;
                    else
                        return a + ":0" + x + ":" + y;
                } else {
                    if (y < 10)
                        return a + ":" + x + ":0" + y;
                    else
                        return a + ":" + x + ":" + y;
                }
            }
        }

    }
}
