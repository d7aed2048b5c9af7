package com.allarix.qqslcloudtest.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The horizontal progress bar of the upload and download rows.
 */
public class SaundProgressBar extends ProgressBar {
    public SaundProgressBar(Context context) {
        this(context, null);
    }

    public SaundProgressBar(Context context, AttributeSet attrs) {
        // Passing the horizontal style attribute makes a bar rather than the default spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
