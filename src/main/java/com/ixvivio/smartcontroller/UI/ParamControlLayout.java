/*
 * A RelativeLayout that, once inflated, fills its child HorizontalSlideView with a scale of 1001
 * positions, showing a text label at every tenth position and a tick line elsewhere. The
 * constructor reads dimensions and colours from resources, and the inner adapter shares them to
 * compute widths and gaps and to draw. Labels are built in onFinishInflate, because the slide view
 * child exists only after inflation.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixvivio.smartcontroller.R;

import java.util.ArrayList;

public class ParamControlLayout  extends RelativeLayout implements HorizontalSlideView.OnItemSelectListener{
    private HorizontalSlideView mHorizontalSlideView;
    /**
     * Set to 10 in the constructor and used as raw pixels by Paint.setTextSize.
     */
    private int mTextSize;
    private static final String TAG = ParamControlLayout.class.getSimpleName();

    /**
     * Half of focus_line_height, so a tick spans from minus half to plus half around the canvas
     * origin.
     */
    private float mLineHalfHeight;
    private int mLineLineGap;
    private int mLineTextGap;
    private int mLineWidth;

    private int mLineColorDefault;
    private int mTextColor;

    public ParamControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = 10;
        Resources resources = context.getResources();
        {
            // Multiplying by 1.0f first makes the halving a float division; for example, 15 px
            // gives 7.5.
            mLineHalfHeight = 1.0f*resources.getDimensionPixelSize(R.dimen.focus_line_height)/2f;
            mLineWidth = resources.getDimensionPixelSize(R.dimen.focus_line_width);
            mLineLineGap = resources.getDimensionPixelSize(R.dimen.focus_line_line_gap);
            mLineTextGap = resources.getDimensionPixelSize(R.dimen.focus_line_text_gap);
            mLineColorDefault = resources.getColor(android.R.color.white);
            mTextColor = resources.getColor(android.R.color.holo_blue_bright);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child must carry the id horizon_slideview.
        mHorizontalSlideView = (HorizontalSlideView) findViewById(R.id.horizon_slideview);
        ArrayList<String> arrayList = new ArrayList<String>();
        // 101 labels, 0, 10, ... 1000; label k belongs to position 10*k, so position 1000 uses the
        // last label.
        for (int i=0;i<101;i++){
            arrayList.add(""+i*10);
        }
        CharSequence[] entry = new CharSequence[arrayList.size()];
        arrayList.toArray(entry);
        HorizontalSlideViewAdapter adapter = new HorizontalSlideViewAdapter(entry);
        mHorizontalSlideView.setDrawAdapter(adapter);
    }

    @Override
    public void onItemSelect(HorizontalSlideView view, int item) {
    }

    class HorizontalSlideViewAdapter extends HorizontalSlideView.HorizontalDrawAdapter{
        private CharSequence[] mEntries;
        Paint mPaint;
        public HorizontalSlideViewAdapter(CharSequence[] entries) {
            mEntries = entries;
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(mLineWidth);
            mPaint.setTextSize(mTextSize);
            mPaint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Index is a label index (position / 10), not a slide position.
         */
        private void drawText(int index,Canvas canvas){
            final float ascent = mPaint.ascent();
            final float descent = mPaint.descent();
            // Centres the text vertically on the origin, since ascent is negative; ascent -9 and
            // descent 3 give y = 3.
            float y = -(ascent + descent) / 2f;
            canvas.drawText(mEntries[index].toString(), 0, y, mPaint);
        }

        @Override
        public int getCount() {
            // 1001 positions so that positions 0 to 1000 map onto labels 0 to 100 through position
            // / 10.
            return 10*100+1;
        }

        @Override
        public float measureGap(int position) {

            // Position p gets the text gap when p or p+1 is a multiple of ten (such as 9, 10, 19,
            // 20) and the line gap otherwise, so labels get their own spacing.
            return position % 10 != 0 && (position+1) % 10 != 0 ? mLineLineGap:mLineTextGap;
        }

        @Override
        public void draw(int position, Canvas canvas, boolean selected) {
            // The one shared paint is recoloured on every call, so the colour must be set each
            // time rather than kept.
            final Paint localPaint = mPaint;
            if (selected){
                localPaint.setColor(mTextColor);
            }else {
                localPaint.setColor(mLineColorDefault);
            }

            // every tenth position shows a label, the others a tick line
            if (position % 10 != 0){
                canvas.drawLine(0,-mLineHalfHeight,0,mLineHalfHeight, mPaint);
            }else {
                drawText(position/10, canvas);

            }

        }

        @Override
        public float measureWidth(int position) {

            // Label positions measure their text with the shared paint; tick positions use the
            // line stroke width.
            return position % 10 == 0 ? mPaint.measureText(mEntries[position/10].toString()) : mLineWidth;
        }

        @Override
        public Paint.Align getAlign(int position) {
            // Every position is left-aligned, matching the paint's text alignment.
            return Paint.Align.LEFT;
        }
    }


}
