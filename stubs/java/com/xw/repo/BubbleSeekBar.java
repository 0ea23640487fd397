// Stand-in for the BubbleSeekBar library: a horizontal seek bar drawn on a Canvas that shows the
// value in a small bubble above the thumb while it is dragged. Only what the app calls is here.
package com.xw.repo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupWindow;

public class BubbleSeekBar extends View {

    /**
     * Receives value changes. onProgressChanged fires on every change (drag or setProgress),
     * getProgressOnActionUp when the finger is lifted, getProgressOnFinally once a change is
     * complete.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        void getProgressOnActionUp(int progress, float progressFloat);

        void getProgressOnFinally(int progress, float progressFloat);
    }

    /**
     * Sets the range: getConfigBuilder().min(a).max(b).build(). The builder starts from the
     * current range.
     */
    public static class ConfigBuilder {
        private final BubbleSeekBar seekBar;
        private float min;
        private float max;

        ConfigBuilder(BubbleSeekBar seekBar) {
            this.seekBar = seekBar;
            this.min = seekBar.min;
            this.max = seekBar.max;
        }

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public void build() {
            seekBar.applyRange(min, max);
        }
    }

    private static final int TRACK_COLOR = 0xFF808080;
    private static final int PROGRESS_COLOR = 0xFF33B5E5;
    private static final int DISABLED_COLOR = 0xFF5A5A5A;

    protected float min = 0f;
    protected float max = 100f;
    protected float progress = 0f;
    protected OnProgressChangedListener progressListener;

    /** True when the bar sits in a container rotated by -90 degrees. */
    private boolean needRotate;
    private boolean dragging;
    private float downValue;
    private float downRawX;
    private float downRawY;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float thumbRadius;
    private float thumbRadiusDragging;
    private int bubbleSize;
    private float bubbleGap;

    /** Maps this view's local coordinates to screen coordinates; used to place the bubble. */
    private final Matrix viewToScreen = new Matrix();
    private PopupWindow bubbleWindow;
    private BubbleView bubbleView;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 7 * density;
        thumbRadiusDragging = 10 * density;
        bubbleSize = (int) (36 * density);
        bubbleGap = 6 * density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(3 * density);
        thumbPaint.setStyle(Paint.Style.FILL);

        readRangeFromXml(attrs);
    }

    /**
     * A layout may give the range as bsb_min and bsb_max attributes (in any
     * namespace; the app declares them if it uses them). They are read by name, so this view
     * needs no R class.
     */
    private void readRangeFromXml(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        float xmlMin = min;
        float xmlMax = max;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("bsb_min".equals(name)) {
                xmlMin = parseFloat(attrs.getAttributeValue(i), xmlMin);
            } else if ("bsb_max".equals(name)) {
                xmlMax = parseFloat(attrs.getAttributeValue(i), xmlMax);
            }
        }
        applyRange(xmlMin, xmlMax);
    }

    private static float parseFloat(String text, float fallback) {
        try {
            return Float.parseFloat(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder(this);
    }

    private void applyRange(float newMin, float newMax) {
        min = newMin;
        max = Math.max(newMin, newMax);
        // The range is configuration: the value is pulled into it without notifying.
        progress = clamp(progress);
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.progressListener = listener;
    }

    /**
     * Sets the value, clamped to the range. A real change is reported through onProgressChanged
     * and then getProgressOnFinally.
     */
    public void setProgress(float value) {
        if (changeProgress(value)) {
            OnProgressChangedListener listener = progressListener;
            if (listener != null) {
                listener.getProgressOnFinally(getProgress(), progress);
            }
        }
    }

    public int getProgress() {
        return Math.round(progress);
    }

    /**
     * Recomputes where this bar is on screen; the parent calls it while scrolling so that a
     * showing bubble stays above the thumb.
     */
    public void correctOffsetWhenContainerOnScrolling() {
        computeViewToScreen();
        if (bubbleWindow != null && bubbleWindow.isShowing()) {
            showBubble();
        }
    }

    /**
     * Tells the bar that its container is rotated by -90 degrees: the bubble (its own window,
     * which is not rotated with the container) is drawn rotated to match, and finger movement is
     * read along the rotated axis (up on screen increases the value).
     */
    public void setNeedRotate(boolean needRotate) {
        this.needRotate = needRotate;
        if (bubbleView != null) {
            bubbleView.invalidate();
        }
        if (bubbleWindow != null && bubbleWindow.isShowing()) {
            correctOffsetWhenContainerOnScrolling();
        }
    }

    private boolean changeProgress(float value) {
        float clamped = clamp(value);
        if (clamped == progress) {
            return false;
        }
        progress = clamped;
        invalidate();
        if (bubbleView != null) {
            bubbleView.invalidate();
        }
        OnProgressChangedListener listener = progressListener;
        if (listener != null) {
            listener.onProgressChanged(getProgress(), progress);
        }
        return true;
    }

    private float clamp(float value) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadiusDragging;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadiusDragging;
    }

    private float trackCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float valueToX(float value) {
        float left = trackLeft();
        if (max <= min) {
            return left;
        }
        return left + (value - min) / (max - min) * (trackRight() - left);
    }

    private float xToValue(float x) {
        float length = trackRight() - trackLeft();
        if (length <= 0) {
            return min;
        }
        return min + (x - trackLeft()) / length * (max - min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int wantedWidth = (int) (180 * density) + getPaddingLeft() + getPaddingRight();
        int wantedHeight = (int) (2 * thumbRadiusDragging) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = trackRight();
        float cy = trackCenterY();
        float thumbX = valueToX(progress);
        int activeColor = isEnabled() ? PROGRESS_COLOR : DISABLED_COLOR;

        trackPaint.setColor(TRACK_COLOR);
        canvas.drawLine(left, cy, right, cy, trackPaint);
        progressPaint.setColor(activeColor);
        canvas.drawLine(left, cy, thumbX, cy, progressPaint);
        thumbPaint.setColor(activeColor);
        canvas.drawCircle(thumbX, cy, dragging ? thumbRadiusDragging : thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            if (dragging) {
                endDrag(false);
            }
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the finger; event x is already in this view's own axis.
                changeProgress(snap(xToValue(event.getX())));
                downValue = progress;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                computeViewToScreen();
                showBubble();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // In a container rotated by -90 the bar's axis points up on screen.
                float delta = needRotate ? downRawY - event.getRawY() : event.getRawX() - downRawX;
                float length = trackRight() - trackLeft();
                if (length > 0) {
                    changeProgress(snap(downValue + delta / length * (max - min)));
                }
                showBubble();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                endDrag(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag(false);
                }
                return true;
            default:
                return dragging;
        }
    }

    /** Dragging moves in whole steps, so the listener hears each value once. */
    private float snap(float value) {
        return clamp(Math.round(value));
    }

    private void endDrag(boolean fingerUp) {
        dragging = false;
        hideBubble();
        invalidate();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        OnProgressChangedListener listener = progressListener;
        if (listener != null) {
            if (fingerUp) {
                listener.getProgressOnActionUp(getProgress(), progress);
            }
            listener.getProgressOnFinally(getProgress(), progress);
        }
    }

    /**
     * Walks up the parents, applying each one's position, scroll and transformation (rotation
     * included), then adds where the window sits on screen.
     */
    private void computeViewToScreen() {
        viewToScreen.reset();
        View view = this;
        while (true) {
            Matrix matrix = view.getMatrix();
            if (!matrix.isIdentity()) {
                viewToScreen.postConcat(matrix);
            }
            viewToScreen.postTranslate(view.getLeft(), view.getTop());
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            View parentView = (View) parent;
            viewToScreen.postTranslate(-parentView.getScrollX(), -parentView.getScrollY());
            view = parentView;
        }
        int[] rootOnScreen = new int[2];
        view.getLocationOnScreen(rootOnScreen);
        viewToScreen.postTranslate(rootOnScreen[0] - view.getLeft(), rootOnScreen[1] - view.getTop());
    }

    private void showBubble() {
        if (getWindowToken() == null) {
            return;
        }
        if (bubbleWindow == null) {
            bubbleView = new BubbleView(getContext());
            bubbleWindow = new PopupWindow(bubbleView, bubbleSize, bubbleSize, false);
            bubbleWindow.setTouchable(false);
            bubbleWindow.setClippingEnabled(false);
        }
        // The bubble's center sits above the thumb in the bar's own frame.
        float[] center = {valueToX(progress), trackCenterY() - thumbRadiusDragging - bubbleGap - bubbleSize / 2f};
        viewToScreen.mapPoints(center);
        int x = Math.round(center[0] - bubbleSize / 2f);
        int y = Math.round(center[1] - bubbleSize / 2f);
        bubbleView.invalidate();
        if (bubbleWindow.isShowing()) {
            bubbleWindow.update(x, y, -1, -1);
        } else {
            bubbleWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }

    private void hideBubble() {
        if (bubbleWindow != null && bubbleWindow.isShowing()) {
            bubbleWindow.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hideBubble();
        dragging = false;
        super.onDetachedFromWindow();
    }

    /** The round bubble with the current value and a small pointer toward the thumb. */
    private class BubbleView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path pointer = new Path();

        BubbleView(Context context) {
            super(context);
            fillPaint.setColor(PROGRESS_COLOR);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.save();
            if (needRotate) {
                canvas.rotate(-90, cx, cy);
            }
            float radius = Math.min(cx, cy) * 0.8f;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            // Pointer toward the bar, below the bubble in the bar's frame.
            pointer.reset();
            pointer.moveTo(cx - radius / 2, cy + radius * 0.8f);
            pointer.lineTo(cx + radius / 2, cy + radius * 0.8f);
            pointer.lineTo(cx, getHeight());
            pointer.close();
            canvas.drawPath(pointer, fillPaint);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(getProgress()), cx, baseline, textPaint);
            canvas.restore();
        }
    }
}
