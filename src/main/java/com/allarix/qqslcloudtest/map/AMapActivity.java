package com.allarix.qqslcloudtest.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.entity.Bluetooth;
import com.allarix.qqslcloudtest.entity.DesignPoint;
import com.allarix.qqslcloudtest.medias.CameraActivity;
import com.allarix.qqslcloudtest.utils.BuildIcon;
import com.allarix.qqslcloudtest.utils.JsonTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's field map, without the map: the design points with their type labels, the
 * receiver's live position, and the field points collected here with their pictures. "done"
 * returns the project's field points followed by the new ones under "result"; back returns code 0.
 */
public class AMapActivity extends Activity implements View.OnClickListener {
    private static final int REQUEST_PHOTO = 1;

    private final Handler handler = new Handler();
    private final JSONArray collected = new JSONArray();
    private TextView position;
    private TextView fieldCount;
    private String projectId;
    private String buildId;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            Bluetooth receiver = Control.getInstance().getBluetooth();
            position.setText("经度 " + receiver.getLongitude() + "  纬度 " + receiver.getLatitude() + "\n高程 "
                    + receiver.getElevation() + "  卫星 " + receiver.getNumber());
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap);
        setTitle(getIntent().getStringExtra("projectName"));
        projectId = getIntent().getStringExtra("projectId");
        buildId = getIntent().getStringExtra("buildId");
        position = (TextView) findViewById(R.id.position);
        fieldCount = (TextView) findViewById(R.id.fieldCount);
        ((ListView) findViewById(R.id.designPoints)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, designPointRows()));
        findViewById(R.id.collect).setOnClickListener(this);
        findViewById(R.id.photo).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        showCount();
        refresh.run();
    }

    /** One row a design point: its id, description and the type label of each of its vertices. */
    private List<String> designPointRows() {
        List<String> rows = new ArrayList<>();
        String design = Control.getInstance().getDesignData();
        if (design == null || design.isEmpty()) {
            return rows;
        }
        BuildIcon icons = new BuildIcon(this);
        DesignPoint points = JsonTools.getperson("{'Data':" + design + "}", DesignPoint.class);
        for (DesignPoint.Points item : points.getData()) {
            StringBuilder row = new StringBuilder(item.getId() + " " + item.getDescription());
            for (DesignPoint.Points.Point vertex : item.getCoordinate()) {
                int label = vertex.getTypeName() == null ? 0 : icons.getBuildImage(vertex.getTypeName());
                if (label != 0) {
                    row.append(" ").append(getString(label));
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private void showCount() {
        fieldCount.setText("已采集" + collected.length() + "个点");
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.collect) {
                Bluetooth receiver = Control.getInstance().getBluetooth();
                JSONObject point = new JSONObject();
                point.put("projectId", projectId);
                point.put("buildId", buildId);
                point.put("longitude", receiver.getLongitude());
                point.put("latitude", receiver.getLatitude());
                point.put("elevation", receiver.getElevation());
                point.put("satellites", receiver.getNumber());
                point.put("time", System.currentTimeMillis());
                point.put("photos", new JSONArray());
                collected.put(point);
                showCount();
            } else if (v.getId() == R.id.photo) {
                startActivityForResult(new Intent(this, CameraActivity.class).putExtra("photoSign", "field"), REQUEST_PHOTO);
            } else if (v.getId() == R.id.done) {
                String local = getIntent().getStringExtra("localFieldData");
                JSONArray all = local == null || local.trim().isEmpty() ? new JSONArray() : new JSONArray(local);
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
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && collected.length() > 0) {
            try {
                JSONArray photos = collected.getJSONObject(collected.length() - 1).getJSONArray("photos");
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
        leave(0, "未保存采集数据");
    }

    private void leave(int resultCode, String result) {
        handler.removeCallbacks(refresh);
        Control.getInstance().setFirstEnterNative(true);
        setResult(resultCode, new Intent().putExtra("result", result));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
