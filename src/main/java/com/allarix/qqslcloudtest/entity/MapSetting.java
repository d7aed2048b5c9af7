/*
 * Holds the map screen's display options as boolean flags with defaults, plus one string for the
 * measurement type. Each flag has its own getter and setter, and none of them reads or changes
 * another, so turning satellite_map on leaves plane_map true until it is set false as well. Any
 * rule that only one map or one map type is active at a time must be kept by the caller. A new
 * instance starts with the plane map, the classic map type, field points, collected points and
 * other map information on, and every other flag off.
 */
package com.allarix.qqslcloudtest.entity;

public class MapSetting {


    //地图状态
    private boolean plane_map = true;  //平面地图

    /**
     * Starts false beside plane_map's true; keep the two in step when changing either default.
     */
    private boolean satellite_map = false ; //卫星地图

    private boolean demo_switch = false; //国界，台湾，南海


    //比例尺
    private boolean legend_switch = false;


    //地图类型
    private boolean classic_map_switch = true;   //默认true
    /**
     * Terrain, road, traffic and wireframe all start false while classic_map_switch starts true,
     * so a fresh setting selects only the classic type.
     */
    private  boolean terrain_map_switch = false; //地形图
    private boolean road_map_switch = false; //路线开关
    private boolean traffic_map_switch = false;//交通图
    private boolean wireframe_map_switch = false; //三维地图开关

    //图层开关
    private boolean field_layer_switch = true; //现场点
    /**
     * Design points start hidden while field points start shown; a caller must set this flag to
     * show design points.
     */
    private boolean design_layer_switch = false; //设计点

    private boolean interest_layer_switch = false; //道路中心线



    private boolean collect_switch = true ; //采集点


    private boolean bdMessage_switch = true; //其他地图信息

    /**
     * No comment names this flag; it starts true and is read and written only through isMap_mode
     * and setMap_mode.
     */
    private boolean map_mode = true ;



    public boolean isMeasurement_switch() {
        return measurement_switch;
    }

    public void setMeasurement_switch(boolean measurement_switch) {
        this.measurement_switch = measurement_switch;
    }

    /**
     * Declared after its accessors, which Java allows; it starts false, so measurement is off in a
     * new instance.
     */
    private boolean measurement_switch = false; //距离与面积量测

    /**
     * measurementType has no initializer, so this returns null until setMeasurementType is called;
     * callers comparing it should handle null.
     */
    public String getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(String measurementType) {
        this.measurementType = measurementType;
    }

    //距离与面积

    private String measurementType;







    public boolean isMap_mode() {
        return map_mode;
    }

    public void setMap_mode(boolean map_mode) {
        this.map_mode = map_mode;
    }

    public boolean isBdMessage_switch() {
        return bdMessage_switch;
    }

    public void setBdMessage_switch(boolean bdMessage_switch) {
        this.bdMessage_switch = bdMessage_switch;
    }

    public boolean isPlane_map() {
        return plane_map;
    }

    public void setPlane_map(boolean plane_map) {
        this.plane_map = plane_map;
    }

    public boolean isSatellite_map() {
        return satellite_map;
    }

    public void setSatellite_map(boolean satellite_map) {
        this.satellite_map = satellite_map;
    }

    public boolean isField_layer_switch() {
        return field_layer_switch;
    }

    public void setField_layer_switch(boolean field_layer_switch) {
        this.field_layer_switch = field_layer_switch;
    }

    public boolean isDesign_layer_switch() {
        return design_layer_switch;
    }

    public void setDesign_layer_switch(boolean design_layer_switch) {
        this.design_layer_switch = design_layer_switch;
    }

    public boolean isInterest_layer_switch() {
        return interest_layer_switch;
    }

    public void setInterest_layer_switch(boolean interest_layer_switch) {
        this.interest_layer_switch = interest_layer_switch;
    }

    public boolean isCollect_switch() {
        return collect_switch;
    }

    public void setCollect_switch(boolean collect_switch) {
        this.collect_switch = collect_switch;
    }

    public boolean isWireframe_map_switch() {
        return wireframe_map_switch;
    }

    public void setWireframe_map_switch(boolean wireframe_map_switch) {
        this.wireframe_map_switch = wireframe_map_switch;
    }

    public boolean isDemo_switch() {
        return demo_switch;
    }

    public void setDemo_switch(boolean demo_switch) {
        this.demo_switch = demo_switch;
    }

    public boolean isLegend_switch() {
        return legend_switch;
    }

    public void setLegend_switch(boolean legend_switch) {
        this.legend_switch = legend_switch;
    }

    public boolean isClassic_map_switch() {
        return classic_map_switch;
    }

    public void setClassic_map_switch(boolean classic_map_switch) {
        this.classic_map_switch = classic_map_switch;
    }

    public boolean isTerrain_map_switch() {
        return terrain_map_switch;
    }

    public void setTerrain_map_switch(boolean terrain_map_switch) {
        this.terrain_map_switch = terrain_map_switch;
    }

    public boolean isRoad_map_switch() {
        return road_map_switch;
    }

    public void setRoad_map_switch(boolean road_map_switch) {
        this.road_map_switch = road_map_switch;
    }

    public boolean isTraffic_map_switch() {
        return traffic_map_switch;
    }

    public void setTraffic_map_switch(boolean traffic_map_switch) {
        this.traffic_map_switch = traffic_map_switch;
    }

    /**
     * Lists fifteen flags; measurement_switch and measurementType are not printed, so read them
     * through their getters when logging.
     */
    @Override
    public String toString() {
        return "MapSetting{" +
                "plane_map=" + plane_map +
                ", satellite_map=" + satellite_map +
                ", demo_switch=" + demo_switch +
                ", legend_switch=" + legend_switch +
                ", classic_map_switch=" + classic_map_switch +
                ", terrain_map_switch=" + terrain_map_switch +
                ", road_map_switch=" + road_map_switch +
                ", traffic_map_switch=" + traffic_map_switch +
                ", wireframe_map_switch=" + wireframe_map_switch +
                ", field_layer_switch=" + field_layer_switch +
                ", design_layer_switch=" + design_layer_switch +
                ", interest_layer_switch=" + interest_layer_switch +
                ", collect_switch=" + collect_switch +
                ", bdMessage_switch=" + bdMessage_switch +
                ", map_mode=" + map_mode +
                '}';
    }
}
