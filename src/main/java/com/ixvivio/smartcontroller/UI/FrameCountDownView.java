/*
 * Shows exposure progress as a bar. start takes an exposure time in microseconds, and a timer task
 * adds 0.1 s to now every 100 ms and requests a redraw. When now reaches the exposure time, the
 * task resets now to 0 and cancels itself. onDraw fills a green bar in proportion to now over
 * exposureTime, with a "now/total" label, and exposures under one second hide the view.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ixvivio.smartcontroller.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class FrameCountDownView extends View {
    float exposureTime=0;
    float now=0;
    Timer timer= new Timer();
    MyTask myTask;
    public FrameCountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void start(long et) {
        // Cancelling the previous task keeps a single counter running on the shared timer.
        if(myTask!=null){
            myTask.cancel();
        }
        // A negative value keeps the previous exposureTime.
        if(et>=0){
            // Long division drops fractions: 2500000 becomes 2 s, and 800000 becomes 0, which
            // hides the view.
            exposureTime= et / 1000 / 1000;//unit s
        }
        if(exposureTime<1){
            setVisibility(View.GONE);
        }else {
            setVisibility(View.VISIBLE);
            now=0;
            myTask=new MyTask();
            timer.schedule(myTask,0,100);
        }
    }
    class MyTask extends TimerTask{
        @Override
        public void run() {
            now+=0.1;
            if(now-exposureTime>=0){
                now=0;
            }
            postInvalidate();
            // now is 0 only right after the reset, so the task ends once the redraw showing an
            // empty bar has been requested.
            if(now==0){
                cancel();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w=getWidth();
        int h=getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //绘制背景
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(0,0,w,h,paint);
        //绘制进度
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        //计算百分比
        if(exposureTime!=0){
            float progress = now / exposureTime;
            canvas.drawRect(2,2,w*progress,h-2,paint);
            //绘制文字
            int centerY=h/2;
            int centerX=w/2;
            paint.setColor(Color.RED);
            paint.setTextSize(Utils.percentHeightPx(0.03f));
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            // Shifts the baseline so the text's top-to-bottom extent is centred on centerY.
            int baseline = centerY + (fontMetricsInt.bottom - fontMetricsInt.top) / 2 - fontMetricsInt.bottom;
            canvas.drawText(String.format("%.1f/%.1f",now,exposureTime), centerX, baseline, paint);
        }
    }
}
