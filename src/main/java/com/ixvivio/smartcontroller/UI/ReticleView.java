/*
 * Draws a red crosshair: a full-width horizontal line and a full-height vertical line through the
 * view centre, plus a 20 px circle around it. Nothing is configurable, and each onDraw follows the
 * current size.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ReticleView extends View {
    private Context context;

    public ReticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ReticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ReticleView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new stroke paint is built on every draw, anti-aliased with a 1 px stroke.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        int width = getWidth();
        int height = getHeight();
        // Float division keeps a half-pixel centre for odd sizes; width 101 gives 50.5.
        float centerX = width / 2f;
        float centerY = height / 2f;
        // The radius is fixed in pixels, so it does not scale with the view size or screen
        // density.
        float r = 20f;
        canvas.drawCircle(centerX,centerY, r, paint);
        canvas.drawLine(0, centerY, width, centerY, paint);
        canvas.drawLine(centerX, 0, centerX, height, paint);
    }
}
