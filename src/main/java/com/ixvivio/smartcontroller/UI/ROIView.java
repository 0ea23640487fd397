/*
 * Draws a red frame around the whole view and, when Constants.property is set, a white rectangle
 * marking a region of interest scaled from sensor units to view pixels. The start comes from
 * setStartPos. The region size comes from Constants.realWidth and realHeight and the bin factor
 * from CameraSettingHelper, and all of these are read at draw time.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;

public class ROIView extends View {
    private Context context;

    public ROIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ROIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ROIView(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Start position in the same units as Constants.realWidth and realHeight, before the bin
     * multiplier is applied.
     */
    private int startXPos, startYPos;
    public void setStartPos(int x,int y){
        startXPos = x;
        startYPos = y;
        // postInvalidate allows this to be called from a non-UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // Inset by one pixel; outWidth and outHeight below subtract the same two pixels.
        canvas.drawRect(1,1, getWidth()-1,getHeight()-1, paint);
        if (Constants.property!=null){
            int outWidth = getWidth()-2;
            int outHeight = getHeight()-2;
            // getBin() + 1 multiplies every value before it is divided by the maximum size; a bin
            // of 1 doubles them.
            int xishu = CameraSettingHelper.getBin() + 1;
            // The ROI width and height in view pixels; e.g. 2000 / 4000 * 398 =
            // 199 px. The float cast avoids integer division to 0.
            int roiWidth = (int) ((float) (Constants.realWidth*xishu)/Constants.property.getMaxWidth()*outWidth);
            int roiHeight = (int) ((float) (Constants.realHeight*xishu)/Constants.property.getMaxHeight()*outHeight);
            int x = (int) ((float) (startXPos*xishu)/Constants.property.getMaxWidth()*outWidth);
            int y = (int) ((float) (startYPos*xishu)/Constants.property.getMaxHeight()*outHeight);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3);
            // The +1 offsets match the one-pixel inset of the outer frame.
            canvas.drawRect(x + 1,y + 1, roiWidth + x + 1,roiHeight + y + 1, paint);
        }

    }
}
