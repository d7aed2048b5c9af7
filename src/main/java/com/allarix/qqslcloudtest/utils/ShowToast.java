/*
 * Lets the caller choose how long a toast stays up: it shows a long toast and cancels it after the
 * given delay.
 */
package com.allarix.qqslcloudtest.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ShowToast {
    /** Shows text for about ms milliseconds. */
    public static void showToast(Context context, String text, long ms) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        // The cancel is posted to the main looper, so it runs there whatever thread called.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, ms);
    }
}
