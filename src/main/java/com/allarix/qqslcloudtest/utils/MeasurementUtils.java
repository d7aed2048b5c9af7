/*
 * Estimates the area, on a sphere of radius 6378137 m, of the polygon whose vertices are given in
 * order. For each vertex it takes the previous and the next vertex (wrapping at the ends), turns
 * all three into unit vectors and measures the angle between the two edges in the plane tangent at
 * the vertex. Each angle is filed as a positive or negative turn. Two candidate angle totals are
 * formed from those sums, one is chosen, and its spherical excess, total − (n−2)π, times R² is the
 * area.
 */
package com.allarix.qqslcloudtest.utils;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class MeasurementUtils {
    /**
     *
     * 计算球面多边形面积（平方米）
     *
     * @param list_coordinate 多边形顶点
     *
     * @return 面积，顶点少于3个时为0
     */

    public static double getArea(List<LatLng> list_coordinate) {
        int coordinateNum = list_coordinate.size();//顶点数
        double RADIUS = 6378137.0;//地球半径
        double M_PI =Math.PI;
        // With exactly three vertices the loop uses only the first and last branches, so index
        // access stays in range.
        if (coordinateNum < 3) return 0;

        double sum_area_plus = 0;//正向转角之和

        double count_minus = 0;//负向转角个数

        double sum_area_minus = 0;//负向转角之和

        double count_plus = 0;//正向转角个数

        for(int i = 0; i < coordinateNum; i++) {

            //前一个点、当前点、后一个点的经纬度(弧度)
            double number00_longitude, number00_latitude;
            double number0_longitude, number0_latitude;
            double number1_longitude, number1_latitude;

            // Neighbours wrap around; for n = 4, i = 0 uses vertices 3, 0, 1 and i = 3 uses 2, 3,
            // 0.
            if(i == 0) { //第一个点，前一个点为最后一个点

                number00_longitude = list_coordinate.get(coordinateNum - 1).longitude * M_PI / 180; //经度(弧度)

                number00_latitude = list_coordinate.get(coordinateNum - 1).latitude * M_PI / 180; //纬度(弧度)

                number0_longitude = list_coordinate.get(0).longitude * M_PI / 180; //经度(弧度)

                number0_latitude = list_coordinate.get(0).latitude * M_PI / 180; //纬度(弧度)

                number1_longitude = list_coordinate.get(1).longitude * M_PI / 180; //经度(弧度)

                number1_latitude = list_coordinate.get(1).latitude * M_PI / 180; //纬度(弧度)

            }else if(i == (coordinateNum - 1)){ //最后一个点，后一个点为第一个点

                number00_longitude = list_coordinate.get(coordinateNum - 2).longitude * M_PI / 180; //经度(弧度)

                number00_latitude = list_coordinate.get(coordinateNum - 2).latitude * M_PI / 180; //纬度(弧度)

                number0_longitude = list_coordinate.get(coordinateNum - 1).longitude * M_PI / 180; //经度(弧度)

                number0_latitude = list_coordinate.get(coordinateNum - 1).latitude * M_PI / 180; //纬度(弧度)

                number1_longitude = list_coordinate.get(0).longitude * M_PI / 180; //经度(弧度)

                number1_latitude = list_coordinate.get(0).latitude * M_PI / 180; //纬度(弧度)

            }else {

                int nextIndex = i + 1;

                number00_longitude = list_coordinate.get(i - 1).longitude * M_PI / 180; //经度(弧度)

                number00_latitude = list_coordinate.get(i - 1).latitude * M_PI / 180; //纬度(弧度)

                number0_longitude = list_coordinate.get(i).longitude * M_PI / 180; //经度(弧度)

                number0_latitude = list_coordinate.get(i).latitude * M_PI / 180; //纬度(弧度)

                number1_longitude = list_coordinate.get(nextIndex).longitude * M_PI / 180; //经度(弧度)

                number1_latitude = list_coordinate.get(nextIndex).latitude * M_PI / 180; //纬度(弧度)

            }

            //弧度转成直角坐标
            double A0 = Math.cos(number0_latitude) * Math.cos(number0_longitude);

            double B0 = Math.cos(number0_latitude) * Math.sin(number0_longitude);

            double C0 = Math.sin(number0_latitude);

            double a = Math.cos(number00_latitude) * Math.cos(number00_longitude);

            double b = Math.cos(number00_latitude) * Math.sin(number00_longitude);

            double c = Math.sin(number00_latitude);

            double A = Math.cos(number1_latitude) * Math.cos(number1_longitude);

            double B = Math.cos(number1_latitude) * Math.sin(number1_longitude);

            double C = Math.sin(number1_latitude);

            //将前后两点投影到过当前点的切平面，得到以当前点为起点的两条边向量
            double r0 = A0 * A0 + B0 * B0 + C0 * C0;

            // t1 scales the previous point's vector so that its dot product with the current
            // vector equals r0, which puts it on the tangent plane; a neighbour 90° away makes the
            // divisor 0 and the result infinite.
            double t1 = r0 / (A0 * a + B0 * b + C0 * c);

            double t2 = r0 / (A0 * A + B0 * B + C0 * C);

            double x1 = a * t1 - A0;

            double y1 = b * t1 - B0;

            double z1 = t1 * c - C0;

            double x2 = A * t2 - A0;

            double y2 = B * t2 - B0;

            double z2 = t2 * C - C0;

            // acos of the normalised dot product gives the edge angle in [0, π]; perpendicular
            // edges give π/2. A repeated consecutive vertex gives a zero-length edge and NaN.
            double fTotalAngle = Math.acos((x2 * x1 + y2 * y1 + z2 * z1)
                    / (Math.sqrt(x2 * x2 + y2 * y2 + z2 * z2) * Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1)));

            //用叉乘方向判断转角的正负
            double direction;

            // Both edges lie in the tangent plane, so edge2 × edge1 is parallel to the position
            // vector. Dividing one nonzero component of the cross product by the matching position
            // component gives its signed multiple, and the three branches pick the first nonzero
            // component.
            if (A0 != 0) {
                direction = (y2 * z1 - z2 * y1) / A0;
            }
            else if (B0 != 0) {
                direction = (0 - (z1 * x2 - z2 * x1)) / B0;
            }
            else {
                direction = (x2 * y1 - y2 * x1) / C0;
            }

            // A direction of exactly 0 is counted as a negative turn.
            if (direction > 0) {
                sum_area_plus += fTotalAngle;
                count_plus += 1;
            }
            else {
                sum_area_minus += fTotalAngle;
                count_minus += 1;
            }
        }

        double min_aera = 1.0;

        double albPlus, albMinus;

        // In albPlus a negative-turn vertex adds 2π − angle and a positive one adds its angle;
        // albMinus is the mirror. For a polygon with only positive turns, albPlus is the plain
        // angle sum and albMinus is 2πn minus it.
        albPlus = 2 * M_PI * count_minus - sum_area_minus + sum_area_plus;

        albMinus = 2 * M_PI * count_plus - sum_area_plus + sum_area_minus;

        boolean useAlbPlus;

        // min_aera is a threshold on the excess in radians, not in m²; an excess of 1 rad is R² ≈
        // 4.07e13 m².
        if (sum_area_plus > sum_area_minus) {
            useAlbPlus = albPlus - (coordinateNum - 2) * M_PI < min_aera;
        }
        else {
            useAlbPlus = !(albMinus - (coordinateNum - 2) * M_PI < min_aera);
        }

        double angleSum = useAlbPlus ? albPlus : albMinus;

        // Example: a triangle whose chosen angle total is π + 1e-6 rad gives 1e-6 × R² ≈ 4.07e7
        // m².
        return (angleSum - (coordinateNum - 2) * M_PI) * RADIUS * RADIUS;
    }

}
