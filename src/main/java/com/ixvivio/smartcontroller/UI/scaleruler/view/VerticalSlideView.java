package com.ixvivio.smartcontroller.UI.scaleruler.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical ruler for one whole-number value between min and max. Dragging up raises the value,
 * dragging down lowers it; the ruler scrolls under a fixed centre mark that shows the value.
 */
public class VerticalSlideView extends View {
    private float value, max, min;
    private OnValueChangeListener valueChangeListener;
    private float lastY;
    private float dragRest;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    public VerticalSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(getResources().getDisplayMetrics().density * 12);
        paint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Sets range and value without telling the listener.
     */
    public void initViewParam(float value, float max, float min) {
        this.max = max;
        this.min = min;
        this.value = clamp(Math.round(value));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /**
     * Moves to value, clamped to the range, and tells the listener when it changed.
     */
    public void setValue(float value) {
        float newValue = clamp(Math.round(value));
        if (newValue != this.value) {
            this.value = newValue;
            if (valueChangeListener != null) {
                valueChangeListener.onValueChange(newValue);
            }
            invalidate();
        }
    }

    public void setValueChangeListener(OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Pixels per unit: the whole range fits the view's height, but a unit is never under 1 px.
     */
    private float unitPx() {
        return Math.max(1f, getHeight() / Math.max(1f, max - min));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragRest = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                dragRest += lastY - event.getY();
                lastY = event.getY();
                int steps = (int) (dragRest / unitPx());
                if (steps != 0) {
                    dragRest -= steps * unitPx();
                    setValue(value + steps);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        float centerY = getHeight() / 2f;
        float unit = unitPx();
        // A tick every `every` units keeps ticks at least 8 px apart; every fifth one is labelled.
        int every = Math.max(1, (int) Math.ceil(8 / unit));
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        long first = (long) Math.ceil((value - centerY / unit) / every) * every;
        for (long v = Math.max(first, (long) Math.ceil(min)); v <= max; v += every) {
            float y = centerY - (v - value) * unit;
            if (y < 0) {
                break;
            }
            boolean major = (v / every) % 5 == 0;
            canvas.drawLine(w - (major ? w / 2f : w / 4f), y, w, y, paint);
            if (major) {
                canvas.drawText(String.valueOf(v), w / 2f - 4, y + paint.getTextSize() / 3, paint);
            }
        }
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(3);
        canvas.drawLine(0, centerY, w, centerY, paint);
    }
}
