/*
 * A helper screen that is started for a result. It reads permission names from an extra and
 * finishes at once when all are already held. Otherwise it runs the system request and folds the
 * answers into one result code for the caller's onActivityResult.
 */
package com.allarix.qqslcloudtest.dynamicpermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for permissions and finishes with result 0 when all are granted, 1 when any is refused.
 */
public class PermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    public static final int GRANTED = 0;
    public static final int REFUSED = 1;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        // The names travel as a string-array extra, which onCreate reads back under the same key.
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (new CheckPermission(this).permissionSet(permissions)) {
            // The request code is not read back, because this screen makes only this one request.
            requestPermissions(permissions, 1);
        } else {
            setResult(GRANTED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = GRANTED;
        // A single refusal makes the whole result REFUSED. An empty grantResults array leaves it
        // GRANTED.
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = REFUSED;
            }
        }
        setResult(result);
        finish();
    }
}
