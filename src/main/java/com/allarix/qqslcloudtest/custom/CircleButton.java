package com.allarix.qqslcloudtest.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A round shutter button; its look is the layout's round background.
 */
public class CircleButton extends Button {
    /**
     * No drawing of its own; the round look comes entirely from the background.
     */
    public CircleButton(Context context) {
        super(context);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
