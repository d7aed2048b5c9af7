/*
 * Draws one stroked arc that starts at the top of the view. Its sweep comes from percent, and each
 * set redraws it.
 */
package com.allarix.qqslcloudtest.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to its percent; percent is an animatable property.
 */
public class ColorfulRingProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percent;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        // The stroke is 12px wide and uses a fixed green.
        paint.setColor(Color.rgb(0, 160, 80));
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge. Insetting by half its width (6 of 12) keeps
        // the whole ring inside the view.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees starts at twelve o'clock, and the sweep is 360*percent/100. For example, 25
        // gives a clockwise quarter of 90 degrees, and 100 or more draws the full ring.
        canvas.drawArc(oval, -90, 360 * percent / 100, false, paint);
    }
}
