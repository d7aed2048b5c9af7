/*
 * Builds the project's field screen from intent extras and from shared state in Control. onCreate
 * fills three lists: design points from Control's design data, and field, inline and interest
 * points from JSON extras. It then applies the layer check boxes, starts a once-a-second refresh
 * of the receiver readout, and may offer the phone's GPS. Collect appends a point built from the
 * current readings, and the photo button opens CameraActivity and attaches the returned pictures
 * to the newest collected point. Each exit through done or back goes through leave, which stops
 * the refresh, clears the native-screen guard and sets the result.
 */
package com.allarix.qqslcloudtest.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.custom.CustomDialog;
import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.entity.DesignPoint;
import com.allarix.qqslcloudtest.entity.MapSetting;
import com.allarix.qqslcloudtest.medias.CameraActivity;
import com.allarix.qqslcloudtest.utils.BuildIcon;
import com.allarix.qqslcloudtest.utils.JsonTools;
import com.allarix.qqslcloudtest.utils.MeasurementUtils;
import com.allarix.qqslcloudtest.utils.SizeUtils;
import com.allarix.qqslcloudtest.utils.SlidingWindowUtils;
import com.amap.api.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's field map, without the map: the design points with their markers and type labels,
 * the field and inline field points, the interest points with their unit icons, each layer shown as
 * MapSetting says, the receiver's live position with its elevation smoothed, and the field points
 * collected here with their pictures and, when measuring, their area. With no receiver it offers
 * the phone's GPS. "done" returns the project's field points followed by the new ones under
 * "result"; back returns code 0.
 */
public class AMapActivity extends Activity implements View.OnClickListener {
    /**
     * The request code onActivityResult matches to recognise the camera's answer.
     */
    private static final int REQUEST_PHOTO = 1;

    private final Handler handler = new Handler();
    /**
     * Holds only the points collected during this visit. Each point has the project and build ids,
     * position, smoothed elevation, satellite count and time, plus a photos array that is filled
     * later.
     */
    private final JSONArray collected = new JSONArray();
    /**
     * The check boxes start from whatever a new MapSetting holds, and changes go only into this
     * instance.
     */
    private final MapSetting mapSetting = new MapSetting();
    /**
     * Recent elevations, kept across refreshes and handed to SlidingWindowUtils; the refresh then
     * averages whatever the list holds.
     */
    private final List<Double> elevationWindow = new ArrayList<>();
    /**
     * The smoothed elevation shown last. Collect stores this value instead of the raw reading, so
     * the stored point matches what was on screen.
     */
    private double elevation;
    private TextView position;
    private TextView fieldCount;
    private TextView area;
    private String projectId;
    private String buildId;
    private LocationManager locationManager;
    /**
     * Reposts itself every second until leave or onDestroy removes it. onCreate runs it once
     * directly to start the cycle.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            Bluetooth receiver = Control.getInstance().getBluetooth();
            SlidingWindowUtils.getSlidingWindowList(elevationWindow, receiver.getNumber(), receiver.getNumber(),
                    receiver.getSpeed(), receiver.getElevation(), true, false);
            // With an empty window, the raw reading is used; otherwise the mean is shown. For
            // example, 12.0, 12.4 and 12.2 give 12.2.
            elevation = elevationWindow.isEmpty() ? receiver.getElevation()
                    : SizeUtils.getSum(elevationWindow) / elevationWindow.size();
            position.setText("经度 " + receiver.getLongitude() + "  纬度 " + receiver.getLatitude() + "\n高程 "
                    + elevation + "  卫星 " + receiver.getNumber());
            // Reposted from inside run, so the readout keeps updating only while this callback
            // stays queued.
            handler.postDelayed(this, 1000);
        }
    };
    /** The phone's GPS, in the mode that stands in for a receiver: its altitude is the elevation. */
    private final LocationListener phoneGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the altitude comes from the phone; the position stays whatever Bluetooth holds.
            Control.getInstance().getBluetooth().setElevation_gps(location.getAltitude());
        }
    };

    /** A list row: its text and, where it has one, its icon. */
    private static class Row {
        final String text;
        /**
         * Null for rows with no icon, which are then shown without a left drawable.
         */
        final Bitmap icon;

        Row(String text, Bitmap icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            // The ArrayAdapter's TextView shows toString, so this is the text the row displays.
            return text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap);
        setTitle(getIntent().getStringExtra("projectName"));
        projectId = getIntent().getStringExtra("projectId");
        buildId = getIntent().getStringExtra("buildId");
        position = (TextView) findViewById(R.id.position);
        fieldCount = (TextView) findViewById(R.id.fieldCount);
        area = (TextView) findViewById(R.id.area);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        BuildIcon icons = new BuildIcon(this);
        // Design rows are built outside the try. If the field extra is malformed, the
        // JSONException also skips the interest list, because that list is filled after it.
        fill(R.id.designPoints, designPointRows(icons));
        try {
            fill(R.id.fieldPoints, fieldPointRows());
            fill(R.id.interestPoints, interestPointRows(icons));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All four boxes share onClick, which rereads every box instead of only the clicked one.
        for (int id : new int[]{R.id.designLayer, R.id.fieldLayer, R.id.interestLayer, R.id.measurement}) {
            findViewById(id).setOnClickListener(this);
        }
        ((CheckBox) findViewById(R.id.designLayer)).setChecked(mapSetting.isDesign_layer_switch());
        ((CheckBox) findViewById(R.id.fieldLayer)).setChecked(mapSetting.isField_layer_switch());
        ((CheckBox) findViewById(R.id.interestLayer)).setChecked(mapSetting.isInterest_layer_switch());
        ((CheckBox) findViewById(R.id.measurement)).setChecked(mapSetting.isMeasurement_switch());
        // Runs after the boxes are set, so each list's visibility matches its starting switch.
        showLayers();
        findViewById(R.id.collect).setOnClickListener(this);
        findViewById(R.id.photo).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        showCount();
        // Run once directly, so the readout appears at once; after that it posts itself.
        refresh.run();
        offerPhoneGps();
    }

    private void fill(int listId, List<Row> rows) {
        ((ListView) findViewById(listId)).setAdapter(new ArrayAdapter<Row>(this, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super builds the simple_list_item_1 TextView from the row's toString. The icon
                // becomes its left drawable, or is cleared when null, so a reused view drops an
                // earlier icon.
                TextView row = (TextView) super.getView(position, convertView, parent);
                Bitmap icon = getItem(position).icon;
                row.setCompoundDrawablesWithIntrinsicBounds(
                        icon == null ? null : new BitmapDrawable(getResources(), icon), null, null, null);
                return row;
            }
        });
    }

    /**
     * One row a design point: the marker of its first typed vertex (staking-out state from its
     * isLoft, else the type's label) beside its id, description and the type label of each vertex.
     */
    private List<Row> designPointRows(BuildIcon icons) {
        List<Row> rows = new ArrayList<>();
        String design = Control.getInstance().getDesignData();
        // Missing or empty design data gives an empty list instead of parsing nothing.
        if (design == null || design.isEmpty()) {
            return rows;
        }
        // The design data is a bare JSON array. Wrapping it as the Data field lets JsonTools map
        // it onto DesignPoint.
        DesignPoint points = JsonTools.getObject("{'Data':" + design + "}", DesignPoint.class);
        for (DesignPoint.Points item : points.getData()) {
            StringBuilder row = new StringBuilder(item.getId() + " " + item.getDescription());
            Bitmap marker = null;
            for (DesignPoint.Points.Point vertex : item.getCoordinate()) {
                // A vertex with no type name adds no label, and a getBuildImage result of 0 adds
                // none either.
                int label = vertex.getTypeName() == null ? 0 : icons.getBuildImage(vertex.getTypeName());
                if (label != 0) {
                    row.append(" ").append(getString(label));
                }
                if (marker == null && vertex.getTypeName() != null) {
                    marker = (vertex.getIsLoft() == null ? icons.initBuildFontImage(vertex.getTypeName())
                            : icons.initLoftImage(vertex.getTypeName(), vertex.getIsLoft())).getBitmap();
                }
            }
            // A point with no typed vertex keeps a null marker and is listed without an icon.
            rows.add(new Row(row.toString(), marker));
        }
        return rows;
    }

    /** The project's field points, then the inline (office) ones. */
    private List<Row> fieldPointRows() throws JSONException {
        List<Row> rows = new ArrayList<>();
        JSONArray field = points("localFieldData");
        for (int i = 0; i < field.length(); i++) {
            rows.add(new Row(pointText(field.getJSONObject(i)), null));
        }
        JSONArray inline = points("inlineFieldData");
        for (int i = 0; i < inline.length(); i++) {
            // The prefix tells inline points apart from the project's field points within the one
            // list.
            rows.add(new Row("内业 " + pointText(inline.getJSONObject(i)), null));
        }
        return rows;
    }

    private static String pointText(JSONObject point) {
        // optString gives blank text for a missing key, so a point without one of the keys still
        // lists instead of throwing.
        return "经度 " + point.optString("longitude") + "  纬度 " + point.optString("latitude")
                + "  高程 " + point.optString("elevation");
    }

    /** One row an interest point: the icon of its unit type beside its name and unit type. */
    private List<Row> interestPointRows(BuildIcon icons) throws JSONException {
        List<Row> rows = new ArrayList<>();
        JSONArray interest = points("interestData");
        for (int i = 0; i < interest.length(); i++) {
            JSONObject point = interest.getJSONObject(i);
            String unitType = point.optString("unitType");
            // The icon comes from the unit type, and the row text joins the name and the unit
            // type.
            rows.add(new Row(point.optString("name") + " " + unitType, icons.initInterestImage(unitType)));
        }
        return rows;
    }

    /** The JSON array of points an extra holds, empty when there is none. */
    private JSONArray points(String extra) throws JSONException {
        String json = getIntent().getStringExtra(extra);
        // A missing or blank extra gives an empty array. Malformed JSON throws to the caller.
        return json == null || json.trim().isEmpty() ? new JSONArray() : new JSONArray(json);
    }

    private void showLayers() {
        // GONE also frees the space of a hidden list, so the lists still shown take up the room.
        findViewById(R.id.designPoints).setVisibility(mapSetting.isDesign_layer_switch() ? View.VISIBLE : View.GONE);
        findViewById(R.id.fieldPoints).setVisibility(mapSetting.isField_layer_switch() ? View.VISIBLE : View.GONE);
        findViewById(R.id.interestPoints).setVisibility(mapSetting.isInterest_layer_switch() ? View.VISIBLE : View.GONE);
    }

    private void showCount() {
        fieldCount.setText("已采集" + collected.length() + "个点");
        List<LatLng> corners = new ArrayList<>();
        for (int i = 0; i < collected.length(); i++) {
            JSONObject point = collected.optJSONObject(i);
            // LatLng takes latitude first, so both values are read out of the stored point
            // explicitly.
            corners.add(new LatLng(point.optDouble("latitude"), point.optDouble("longitude")));
        }
        // The area shows only with measuring on and at least three points, since fewer enclose no
        // area. The text is still updated while hidden.
        area.setVisibility(mapSetting.isMeasurement_switch() && corners.size() >= 3 ? View.VISIBLE : View.GONE);
        // Rounds to one decimal: 1523.46 square metres shows as 1523.5.
        area.setText("面积 " + String.format("%.1f", MeasurementUtils.getArea(corners)) + " 平方米");
    }

    /**
     * With no receiver connected, the mode prompt offers the phone's GPS, whose altitude BeidouService
     * then takes as the elevation; "don't ask again" keeps it from asking.
     */
    private void offerPhoneGps() {
        Bluetooth receiver = Control.getInstance().getBluetooth();
        // Skipped when a receiver or the phone's GPS already serves, or when don't ask again was
        // ticked on an earlier mode prompt.
        if (receiver.isBluetoothConnected() || receiver.isBluetoothConnected_gps()
                || Control.getInstance().getNoPrompt().isMode_prompt()) {
            return;
        }
        // Type 1 ties the dialog's check box to the mode flag read just above.
        new CustomDialog.Builder(this, 1)
                .setTitle("定位模式")
                .setMessage("未连接北斗接收机，是否使用手机GPS定位？")
                .setPositiveButton("使用手机GPS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Marked before any update arrives, so a later visit to this screen does
                        // not ask again. Updates then come about every 1000 ms with no distance
                        // threshold.
                        Control.getInstance().getBluetooth().setIsBluetoothConnected_gps(true);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, phoneGps);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.collect) {
                // Uses the receiver's current position but the smoothed elevation. Each point
                // starts with an empty photos array, which onActivityResult fills.
                Bluetooth receiver = Control.getInstance().getBluetooth();
                JSONObject point = new JSONObject();
                point.put("projectId", projectId);
                point.put("buildId", buildId);
                point.put("longitude", receiver.getLongitude());
                point.put("latitude", receiver.getLatitude());
                point.put("elevation", elevation);
                point.put("satellites", receiver.getNumber());
                point.put("time", System.currentTimeMillis());
                point.put("photos", new JSONArray());
                collected.put(point);
                showCount();
            } else if (v instanceof CheckBox) {
                // A click on any check box rereads all four boxes into mapSetting, then refreshes
                // the lists and the area line.
                mapSetting.setDesign_layer_switch(((CheckBox) findViewById(R.id.designLayer)).isChecked());
                mapSetting.setField_layer_switch(((CheckBox) findViewById(R.id.fieldLayer)).isChecked());
                mapSetting.setInterest_layer_switch(((CheckBox) findViewById(R.id.interestLayer)).isChecked());
                mapSetting.setMeasurement_switch(((CheckBox) findViewById(R.id.measurement)).isChecked());
                showLayers();
                showCount();
            } else if (v.getId() == R.id.photo) {
                // Sends photoSign as "field". The pictures come back under result in
                // onActivityResult.
                startActivityForResult(new Intent(this, CameraActivity.class).putExtra("photoSign", "field"), REQUEST_PHOTO);
            } else if (v.getId() == R.id.done) {
                // Parses the project's field points afresh so they come first, then appends this
                // visit's points. Inline and interest points are not returned.
                JSONArray all = points("localFieldData");
                for (int i = 0; i < collected.length(); i++) {
                    all.put(collected.get(i));
                }
                leave(RESULT_OK, all.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pictures join only the newest collected point. With nothing collected yet, they are
        // dropped.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && collected.length() > 0) {
            try {
                JSONArray photos = collected.getJSONObject(collected.length() - 1).getJSONArray("photos");
                // The result extra must be a JSON array. Other text throws JSONException, which is
                // caught below, and nothing is added.
                JSONArray taken = new JSONArray(data.getStringExtra("result"));
                for (int i = 0; i < taken.length(); i++) {
                    photos.put(taken.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns result 0 with a note string in place of the points, so the collected points
        // do not reach the caller.
        leave(0, "未保存采集数据");
    }

    private void leave(int resultCode, String result) {
        handler.removeCallbacks(refresh);
        // Resets Control's guard, so the page can open a native screen again.
        Control.getInstance().setFirstEnterNative(true);
        setResult(resultCode, new Intent().putExtra("result", result));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        // Does nothing when the phone's GPS was never chosen, because the listener was then never
        // registered.
        locationManager.removeUpdates(phoneGps);
        super.onDestroy();
    }
}
