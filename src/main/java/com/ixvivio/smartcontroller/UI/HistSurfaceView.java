/*
 * Draws a histogram image on a transparent surface. While the surface exists, a render thread
 * polls the shared DataManager for histogram bytes and converts them to a 256x256 bitmap. It
 * stretches that bitmap over the surface bounds on a light-blue stroked frame. The loop skips
 * polling while no DataManager is set, so setDataManager may come before or after the surface
 * appears. surfaceChanged stores the destination rect the bitmap is scaled into.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.RawToBitMap;

public class HistSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback{
    private String LOG_TAG = "CameraSurfaceView";
    public DataManager dataManager;
    private SurfaceHolder holder;
    private volatile boolean isDraw;
    private RenderThread renderThread;
    private Paint paint = new Paint();
    private Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private Bitmap bitmap;
    private Rect rect=new Rect();

    public HistSurfaceView(Context context) {
        this(context, null);
    }

    public HistSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder= getHolder();
        // A transparent format lets cleared areas of the surface show what lies beneath the view.
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The bitmap is stretched to the full surface size, so a 256x256 histogram fills any shape
        // of surface.
        rect.set(0,0,width,height);
    }

    public void setDataManager(DataManager dm){
        dataManager=dm;
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surfaceCreated starts a new thread, and surfaceDestroyed clears isDraw and waits
        // for it to end, so a quick re-create never leaves two threads drawing.
        isDraw=true;
        renderThread = new RenderThread();
        renderThread.start();
    }


    public void surfaceDestroyed(SurfaceHolder holder) {
        isDraw=false;
        try {
            // Blocks the caller until the loop sees isDraw cleared, which can take up to one more
            // conversion and draw.
            renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class RenderThread extends Thread {
        @Override
        public void run() {

            byte[] imageData;
            while (isDraw) {
                // With no DataManager the loop keeps spinning without drawing until one is set.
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

    //手动绘制
    public void drawUI() {
        Canvas canvas = holder.lockCanvas();
        try {
            drawCanvas(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawCanvas(Canvas canvas) {

        if (canvas != null && bitmap!=null) {
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            // Under DST_OVER each later draw lands behind what is already there, so the bitmap
            // ends up beneath the frame stroke.
            paint.setXfermode(mXfermode);
            // Clears every pixel to transparent before the frame and bitmap are drawn again.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            paint.setColor(Color.parseColor("#C9E1F0"));
            canvas.drawRect(0,0,getWidth(),getHeight(),paint);
            canvas.drawBitmap(bitmap,null,rect,paint);
        }
    }

}
