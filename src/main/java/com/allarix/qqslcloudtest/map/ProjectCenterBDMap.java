/*
 * Fills three editable fields from the launching intent in onCreate, then lets onClick read them
 * back when confirm is pressed. The fields are the only state the two methods share, so whatever
 * the user types replaces the old values.
 */
package com.allarix.qqslcloudtest.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.utils.ShowToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the project's centre: the old longitude, latitude and address in editable fields; confirm
 * returns them as JSON under "result", back returns nothing. The map itself is not drawn.
 */
public class ProjectCenterBDMap extends Activity implements View.OnClickListener {
    private EditText longitude;
    private EditText latitude;
    private EditText address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_center);
        longitude = (EditText) findViewById(R.id.longitude);
        latitude = (EditText) findViewById(R.id.latitude);
        address = (EditText) findViewById(R.id.address);
        // A missing extra falls back to 0, so the field shows "0.0" rather than staying empty.
        longitude.setText(String.valueOf(getIntent().getDoubleExtra("old_longitude", 0)));
        latitude.setText(String.valueOf(getIntent().getDoubleExtra("old_latitude", 0)));
        address.setText(getIntent().getStringExtra("address_name"));
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not back is taken as confirm, since the listener is registered on
        // these two views only.
        if (v.getId() == R.id.back) {
            finish();
            return;
        }
        try {
            JSONObject centre = new JSONObject();
            // Both coordinates must parse as doubles. Text such as "" or "abc" throws
            // NumberFormatException, which lands in the catch: the activity stays open and a toast
            // shows for about a second.
            centre.put("longitude", Double.parseDouble(longitude.getText().toString()));
            centre.put("latitude", Double.parseDouble(latitude.getText().toString()));
            centre.put("address", address.getText().toString());
            // The extra is the JSON text, not the object, e.g.
            // {"longitude":116.4,"latitude":39.9,"address":"..."}, so the caller has to parse it
            // again.
            setResult(RESULT_OK, new Intent().putExtra("result", centre.toString()));
            finish();
        } catch (NumberFormatException | JSONException e) {
            ShowToast.showToast(this, "请输入正确的经纬度", 1000);
        }
    }
}
