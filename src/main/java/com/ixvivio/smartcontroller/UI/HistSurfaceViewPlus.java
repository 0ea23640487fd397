/*
 * Shows the same histogram as a plain View. Between attach and detach a background thread polls
 * the DataManager for histogram bytes and converts them to a 256x256 bitmap. It then requests a
 * redraw through postInvalidate, and onDraw scales the latest bitmap into rect with a light-blue
 * stroked frame. Drawing happens on the UI thread; the background thread only produces bitmaps.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.RawToBitMap;

public class HistSurfaceViewPlus extends View {
    private String LOG_TAG = "CameraSurfaceView";
    public DataManager dataManager;
    private SurfaceHolder holder;
    private volatile boolean isDraw;
    private RenderThread renderThread;
    private Paint paint = new Paint();
    private Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private Bitmap bitmap;
    /**
     * Set by onSizeChanged to the full view bounds.
     */
    private Rect rect;

    public HistSurfaceViewPlus(Context context) {
        this(context, null);
    }

    public HistSurfaceViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataManager(DataManager dm){
        dataManager=dm;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The thread runs from attach to detach, and onDetachedFromWindow clears isDraw and waits
        // for it to end, so a quick re-attach never leaves two threads running.
        isDraw=true;
        renderThread = new RenderThread();
        renderThread.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on each size change so the histogram always fills the current bounds.
        rect=new Rect(0,0,getWidth(),getHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDraw=false;
        try {
            // Blocks the UI thread until the loop sees isDraw cleared and finishes its current
            // pass.
            renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCanvas(canvas);
    }

    public void drawUI() {
        // postInvalidate may be called off the UI thread, so the render thread uses it to schedule
        // onDraw.
        postInvalidate();
    }

    private class RenderThread extends Thread {
        @Override
        public void run() {
            byte[] imageData;
            while (isDraw) {
                if(dataManager!=null){
                    imageData = dataManager.getHistData();
                    if (imageData != null) {
                        //convert to bitmap
                        bitmap = RawToBitMap.convertHistImage(imageData,256,256);
                        drawUI();
                    }
                }
            }
        }
    }

    private void drawCanvas(Canvas canvas) {
        if (canvas != null && bitmap!=null) {
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#C9E1F0"));
            // Drawn in normal order here, so the bitmap drawn next covers the frame inside rect.
            canvas.drawRect(rect,paint);
            canvas.drawBitmap(bitmap,null,rect,paint);
        }
    }

}
