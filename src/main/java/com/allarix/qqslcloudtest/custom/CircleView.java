package com.allarix.qqslcloudtest.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A round, clickable label, such as the camera's "done".
 */
public class CircleView extends TextView {
    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the layout constructor makes it clickable; one built in code is not.
        setClickable(true);
    }
}
