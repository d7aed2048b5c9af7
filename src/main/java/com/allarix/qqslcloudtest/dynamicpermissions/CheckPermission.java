/*
 * Checks permissions against the calling process or this app and reports whether at least one is
 * still not granted.
 */
package com.allarix.qqslcloudtest.dynamicpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckPermission {
    private final Context context;

    public CheckPermission(Context context) {
        this.context = context;
    }

    /** True when any of the permissions is missing. */
    public boolean permissionSet(String... permissions) {
        // Stops at the first permission that is not granted. An empty array gives false.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
