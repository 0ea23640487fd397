/*
 * Places items left to right from one scroll offset. Item 0 starts at the centre minus the offset,
 * and each later item starts after the previous item's width plus its gap. Touch only changes the
 * offset and redraws. onDraw walks the items twice with the same layout: first to find the item
 * nearest the centre, then to draw the visible ones with that item flagged as selected.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal strip of items drawn by a HorizontalDrawAdapter. Dragging scrolls it; the item under
 * the centre is drawn as selected.
 */
public class HorizontalSlideView extends View {
    private HorizontalDrawAdapter drawAdapter;
    /**
     * Pixels scrolled; a larger value moves every item left.
     */
    private float offset;
    private float lastX;

    public interface OnItemSelectListener {
        void onItemSelect(HorizontalSlideView view, int item);
    }

    public static abstract class HorizontalDrawAdapter {
        public abstract int getCount();

        public abstract float measureGap(int position);

        public abstract float measureWidth(int position);

        /**
         * Draws the item with its anchor at (0, 0), centred vertically on y = 0.
         */
        public abstract void draw(int position, Canvas canvas, boolean selected);

        public abstract Paint.Align getAlign(int position);
    }

    public HorizontalSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new adapter starts with item 0 at the centre.
     */
    public void setDrawAdapter(HorizontalDrawAdapter drawAdapter) {
        this.drawAdapter = drawAdapter;
        offset = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging the finger left raises the offset, so the strip follows the finger; for
                // example, going from x 300 to 280 adds 20.
                offset += lastX - event.getX();
                lastX = event.getX();
                invalidate();
                break;
        }
        // Every event is consumed so that MOVE events keep arriving after DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawAdapter == null) {
            return;
        }
        float centerX = getWidth() / 2f;
        float x = centerX - offset;
        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < drawAdapter.getCount(); i++) {
            // Distance is measured from each item's start x. Because the test is a strict <, a tie
            // keeps the earlier item.
            if (Math.abs(x - centerX) < nearestDistance) {
                nearestDistance = Math.abs(x - centerX);
                nearest = i;
            }
            x += drawAdapter.measureWidth(i) + drawAdapter.measureGap(i);
        }
        x = centerX - offset;
        for (int i = 0; i < drawAdapter.getCount(); i++) {
            float width = drawAdapter.measureWidth(i);
            // Items lying entirely outside the view's width are skipped.
            if (x + width >= 0 && x <= getWidth()) {
                canvas.save();
                // A CENTER align moves the origin left by half the item's width; any other align
                // leaves it at the item's start x.
                canvas.translate(drawAdapter.getAlign(i) == Paint.Align.CENTER ? x - width / 2 : x, getHeight() / 2f);
                drawAdapter.draw(i, canvas, i == nearest);
                canvas.restore();
            }
            // Advances exactly as the first pass does, so the selected index matches what is
            // drawn.
            x += width + drawAdapter.measureGap(i);
        }
    }
}
