/*
 * Draws a translucent white circle over the text. An animator grows its radius from zero to the
 * view's larger side in 600 ms around the given point, and each update invalidates so onDraw
 * repaints with the new radius.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw a ripple growing from a point.
 */
public class RippleTextView extends TextView {

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator ripple;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0x66 on white is about 40 percent opaque, so the text stays readable under the
        // circle.
        ripplePaint.setColor(0x66FFFFFF);
    }

    public void startRipple(float x, float y) {
        // A running ripple is cancelled first so that only one animator writes the radius.
        stopRipple();
        rippleX = x;
        rippleY = y;
        // The end radius is taken at call time; before layout both sides are 0, so the radius
        // stays 0 and onDraw never paints.
        ripple = ValueAnimator.ofFloat(0, Math.max(getWidth(), getHeight()));
        ripple.setDuration(600);
        ripple.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        ripple.start();
    }

    public void stopRipple() {
        if (ripple != null) {
            ripple.cancel();
            ripple = null;
        }
        // When the animation ends, the radius keeps its final value, so the circle stays drawn
        // until this reset runs.
        rippleRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
