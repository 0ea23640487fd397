/*
 * Draws a battery gauge whose fill follows the device's charge. Attaching the view to a window
 * registers a receiver for battery-change broadcasts. Each broadcast stores the level and scale
 * and invalidates the view, so onDraw repaints the outline, the terminal and a fill sized by
 * level/scale. The receiver is unregistered on detach.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自定义控件 电池电量
 */
public class BatteryView extends View {
    /**
     * Raw level from the last broadcast; it stays 0, an empty bar, until a broadcast arrives.
     */
    private int mBatteryLevel = 0;
    /**
     * Divisor for the fill fraction; the default 100 keeps onDraw from dividing by zero before the
     * first broadcast.
     */
    private int mBatteryScale = 100;

    private BatteryReceiver batteryReceiver;

    /**
     * Kept from the constructor so the receiver can be registered and unregistered on the same
     * context.
     */
    private Context context;

    public BatteryView(Context context) {
        super(context);
        this.context = context;
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void drawHorizontalBattery(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int mPower = mBatteryLevel;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth = width / 20f;
        float strokeHalfWidth = strokeWidth / 2;
        paint.setStrokeWidth(strokeWidth);
        RectF outerRectangle = new RectF(strokeHalfWidth, strokeHalfWidth, width - strokeWidth - strokeHalfWidth, height - strokeHalfWidth);
        paint.setColor(Color.WHITE);
        canvas.drawRect(outerRectangle, paint);
        paint.setStrokeWidth(0f);
        paint.setStyle(Paint.Style.FILL);
        // Treats the level as a percent of the inner width; width 200 gives stroke 10, and level
        // 50 gives a right edge of (200-20)*50/100 = 90.
        float batteryLevelWidth = ((width - strokeWidth * 2) * mPower / 100);
        RectF level = new RectF(strokeWidth, strokeWidth, batteryLevelWidth, height - strokeWidth);
        if (mPower < 20)
            paint.setColor(Color.RED);
        if (mPower >= 20)
            paint.setColor(Color.GREEN);
        canvas.drawRect(level, paint);
        RectF header = new RectF(width - strokeWidth, height * 0.25f, width, height * 0.75f);
        paint.setColor(Color.WHITE);
        canvas.drawRect(header, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画出电池轮廓
        Paint p = new Paint();
        p.setAntiAlias(true);  //抗锯齿
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        // Inset by 1 px so the 2 px stroke is not clipped at the view edges.
        canvas.drawRect(1, 1, getWidth() - 2, getHeight() - 2, p);

        //画出正极
        p.setStyle(Paint.Style.FILL);
        canvas.drawLine(getWidth(), (float) (0.2 * getHeight() - 1), getWidth(), (float) (0.8 * getHeight() - 1), p);
        //画出电量
        float percent = (float)mBatteryLevel/mBatteryScale;

        // Under 7% of the scale the fill turns red.
        if(percent >= 0.07)
            p.setColor(Color.GREEN);
        else
            p.setColor(Color.RED);

        // With width 104, level 50 and scale 100, the fill's right edge is 1 + 50*100/100 = 51.
        canvas.drawRect(2, 2, 1 + ((float) mBatteryLevel * (getWidth() - 4) / mBatteryScale), getHeight() - 3, p);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        context.registerReceiver(batteryReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so the receiver lives only while the
        // view is attached.
        context.unregisterReceiver(batteryReceiver);
        batteryReceiver = null;
    }

    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // If the extras are missing, the defaults 0 and 100 apply.
                mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                mBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Schedules onDraw so the new values are painted.
                BatteryView.this.invalidate();
            }
        }
    }
}
