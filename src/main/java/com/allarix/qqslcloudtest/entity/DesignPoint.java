/*
 * Holds a list of design point records, each with an id, a description, a base type and an ordered
 * list of coordinate points. DesignPoint wraps that list in Data, which is public and also has a
 * getter and setter, so direct access and the accessors read and write the same field. Points and
 * Point implement Serializable but DesignPoint itself does not, so only the nested records can be
 * serialized on their own. Each Point carries two latitude and longitude pairs, the plain ones and
 * the ones suffixed 84, plus elevation, building data and type strings.
 */
package com.allarix.qqslcloudtest.entity;

import java.io.Serializable;
import java.util.List;

public class DesignPoint {

    /**
     * Null until setData is called or the field is assigned directly; nothing here creates an
     * empty list.
     */
    public List<Points> Data;

    public List<Points> getData() {
        return Data;
    }

    public void setData(List<Points> data) {
        Data = data;
    }
    /**
     * A single record; its coordinate list may be null, which toString prints as "null".
     */
    public static class Points implements Serializable{

        private String baseType;
        private String description;
        private String id;
        private List<Point> coordinate;
        public String getBaseType() {
            return baseType;
        }
        public String getDescription() {
            return description;
        }
        public String getId() {
            return id;
        }
        public List<Point> getCoordinate() {
            return coordinate;
        }

        public void setCoordinate(List<Point> coordinate) {
            this.coordinate = coordinate;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setBaseType(String baseType) {
            this.baseType = baseType;
        }

        /**
         * Prints coordinate through List.toString, which calls Point.toString on each element, so
         * a long list gives one long line.
         */
        @Override
        public String toString() {
            return "Points{" +
                    "baseType='" + baseType + '\'' +
                    ", description='" + description + '\'' +
                    ", id='" + id + '\'' +
                    ", coordinate=" + coordinate +
                    '}';
        }

        /**
         * Both coordinate pairs are independent doubles that default to 0.0; setting one pair
         * never updates the other, so callers must fill each pair they rely on.
         */
        public static class Point implements Serializable{
            private  double longitude84;
            private  double latitude84;

            public double getLongitude84() {
                return longitude84;
            }

            public double getLatitude84() {
                return latitude84;
            }

            public void setLongitude84(double longitude84) {
                this.longitude84 = longitude84;
            }

            public void setLatitude84(double latitude84) {
                this.latitude84 = latitude84;
            }

            private double elevation;  //海拔高度
            private double latitude;   //纬度坐标
            private double longitude;  //经度坐标
            /**
             * Read by both getLoft and getIsLoft, which return the same value; setIsLoft is its
             * only setter.
             */
            private String isLoft;

            private String typeName;

            private String buildId;
            /**
             * Defaults to false and is not tied to buildId; either can be set without the other.
             */
            private boolean building;  //判断是不是楼

            public String getLoft() {
                return isLoft;
            }
            public boolean isBuilding() {
                return building;
            }
            public void setBuilding(boolean building) {
                this.building = building;
            }

            public String getBuildId() {
                return buildId;
            }

            public void setBuildId(String buildId) {
                this.buildId = buildId;
            }

            public String getTypeName() {
                return typeName;
            }

            public void setTypeName(String typeName) {
                this.typeName = typeName;
            }

            public double getElevation() {
                return elevation;
            }
            public double getLatitude() {
                return latitude;
            }
            public double getLongitude() {
                return longitude;
            }
            public String getIsLoft() {
                return isLoft;
            }
            public void setElevation(double elevation) {
                this.elevation = elevation;
            }

            public void setLatitude(double latitude) {
                this.latitude = latitude;
            }

            public void setLongitude(double longitude) {
                this.longitude = longitude;
            }
            public void setIsLoft(String isLoft) {
                this.isLoft = isLoft;
            }

            @Override
            public String toString() {
                return "Point{" +
                        "elevation=" + elevation +
                        ", latitude=" + latitude +
                        ", longitude=" + longitude +
                        ", longitude84=" + longitude84 +
                        ", latitude84=" + latitude84 +
                        ", isLoft='" + isLoft + '\'' +
                        ", typeName='" + typeName + '\'' +
                        ", buildId='" + buildId + '\'' +
                        ", building=" + building +
                        '}';
            }
        }
    }
}
