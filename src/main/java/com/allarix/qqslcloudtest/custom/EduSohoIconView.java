/*
 * A TextView subclass that adds no behaviour; the icon is whatever text and font its layout gives
 * it.
 */
package com.allarix.qqslcloudtest.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An icon shown as text.
 */
public class EduSohoIconView extends TextView {
    public EduSohoIconView(Context context) {
        super(context);
    }

    public EduSohoIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
