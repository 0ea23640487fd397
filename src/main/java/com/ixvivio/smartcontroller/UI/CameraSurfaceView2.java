/*
 * Shows a live camera preview. startPreview starts the DataManager producer with the current frame
 * byte count, then starts a RenderThread. While isDraw is set, that thread pulls frames, converts
 * each to a Bitmap and draws it onto the surface through matrix. setResolution and setCamera
 * supply the geometry and camera the producer and converter use, and size also picks 8-bit or
 * 24-bit conversion. Touch gestures drag or pinch a candidate copy of matrix and commit it only
 * when matrixCheck accepts it. A tap with no accepted move is mapped back to image coordinates,
 * and start and stop are announced as EventBus events.
 */
package com.ixvivio.smartcontroller.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.norsarex.ASIConstants;
import com.norsarex.ASIUSBManager;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.MessageEvent;
import com.ixvivio.smartcontroller.Entity.MyDataHandler;
import com.ixvivio.smartcontroller.Entity.RawToBitMap;
import com.ixvivio.smartcontroller.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

public class CameraSurfaceView2 extends GLSurfaceView implements SurfaceHolder.Callback {
    private String LOG_TAG = "CameraSurfaceView";
    private SurfaceHolder holder;
    private RenderThread renderThread;
    /**
     * Written by startPreview and by the stopping thread, and read by the render loop on each
     * pass; volatile so the loop sees the cleared flag and ends.
     */
    public volatile boolean isDraw = false;
    public int width = 320;
    public int height = 200;
    /**
     * Frame length in bytes, fixed here from the defaults (320 x 200 = 64000) and recomputed only
     * by setResolution; the render loop treats size == width * height as 8-bit data.
     */
    public int size = width * height;

    private Paint paint = new Paint();
    private Paint paint2 = new Paint();

    public DataManager dataManager = new DataManager();
    MyDataHandler myDataHandler = new MyDataHandler();
    private ZwoCamera camera;
    /**
     * Time of the previous drawn frame in milliseconds; starting at 0 makes the first fps reading
     * 0, since 1000 divided by the whole epoch time truncates to zero.
     */
    private long lastRenderTime = 0;
    public Bitmap bitmap;

    public CameraSurfaceView2(Context context) {
        this(context, null);
    }

    public CameraSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        // This thread is never started, so a stopPreview before any startPreview finds isAlive
        // false and does not wait.
        renderThread = new RenderThread();
        ASIUSBManager.initContext(this.getContext());


        // Dithering applies to paint2, the paint every frame bitmap is drawn with.
        paint2.setDither(true);
        dataManager.setDataHandler(myDataHandler);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The flag is raised before the thread starts so its loop does not exit at once; the producer
     * is started with size as it stands now.
     */
    public void startPreview() {

        isDraw = true;
        dataManager.startProduce(camera, size);
        renderThread = new RenderThread();
        renderThread.start();
        EventBus.getDefault().post(new MessageEvent("", MessageEvent.PREVIEW_STARTED_EVENT, null));
    }

    /**
     * Runs on its own thread because it waits for the render thread to finish. isDraw is cleared
     * first so the loop stops taking frames, then capture and the producer stop, and the stopped
     * event is posted only after the render thread has ended and renderFps is reset.
     */
    public void stopPreview() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isDraw = false;
                if (camera != null)
                    camera.stopVideoCapture();
                dataManager.stopProduce();
                while (renderThread.isAlive()) {
                }
                renderFps = 0;
                EventBus.getDefault().post(new MessageEvent("", MessageEvent.PREVIEW_STOPPED_EVENT, null));
            }
        }).start();

    }

    public void surfaceCreated(SurfaceHolder holder) {
        paint.setColor(Color.RED);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Updates the producer and the local geometry together. RAW8 is one byte per pixel and RGB24
     * three, so 1920 x 1080 in RGB24 gives 6220800; any other format leaves size as it was while
     * width and height still change.
     */
    public void setResolution(int w, int h, int image_format) {
        dataManager.setResolution(w, h, image_format);
        width = w;
        height = h;
        switch (image_format) {
            case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8:
                size = width * height;
                break;
            case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RGB24:
                size = width * height * 3;
                break;
        }
    }

    public void setCamera(ZwoCamera c) {
        camera = c;
    }

    /**
     * Flags the next frame to be saved as a picture.
     */
    public void takeOnePicture() {
        myDataHandler.take_picture_flag = true;
        matrix = new Matrix();// reset the pan/zoom matrix
    }

    /**
     * Prints hint, then only the first byte of b as two uppercase hex digits (10 prints "0A "); b
     * must hold at least one byte.
     */
    public static void printHexString(String hint, byte[] b) {
        System.out.print(hint);
        for (int i = 0; i < 1; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + " ");
        }
        System.out.println("");
    }

    /**
     * Polls dataManager for as long as isDraw holds; a null result means no frame yet, and the
     * loop simply tries again without drawing.
     */
    private class RenderThread extends Thread {
        @Override
        public void run() {
            byte[] imageData=null;
            while (isDraw) {
                imageData = dataManager.getImageData();
                // Format is inferred from size: with 320 x 200, a size of 64000 takes the 8-bit
                // path and 192000 the 24-bit path.
                if (imageData != null) {
                    //convert to bitmap
                    if (size == width * height)
                        bitmap = RawToBitMap.convert8bit(imageData, width, height);
                    else {
                        bitmap = RawToBitMap.convert24bit(imageData, width, height);
                    }

                    drawUI();
                }
            }
        }
    }

    //手动绘制
    public void drawUI() {
        // lockCanvas returns null when the surface is not ready; drawCanvas ignores a null canvas,
        // and a locked canvas is posted back even when drawing threw.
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

    /**
     * Updated only when a frame is actually drawn, and reset to 0 by stopPreview.
     */
    public float renderFps;

    private void drawCanvas(Canvas canvas) {
        if (canvas != null) {
            if (bitmap != null) {
                canvas.save();
                // CLEAR wipes the surface to transparent whatever colour is passed, so a panned
                // frame leaves no trace of the previous one.
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmap, matrix, paint2);
                canvas.restore();
                long renderTime = System.currentTimeMillis();
                // Integer millisecond division gives whole frames per second: frames 40 ms apart
                // give 25, frames 30 ms apart give 33.
                renderFps = 1000 / (renderTime - lastRenderTime);
                lastRenderTime = renderTime;
            }
        }


    }


    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private float y_down2;
    private float x_down2;
    /**
     * First finger position at ACTION_DOWN; drag offsets and a tap's mapped point are measured
     * from it.
     */
    private float y_down;
    private float x_down;
    private int mode = NONE;
    /**
     * Finger distance when the second finger lands; each pinch step scales by the current distance
     * over this one.
     */
    private float oldDist = 1f;

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                x_down = event.getX();
                y_down = event.getY();
                // Each gesture starts from a snapshot of matrix, and every move rebuilds matrix1
                // from that snapshot, so offsets and scale rates are relative to the gesture start
                // rather than compounding.
                savedMatrix.set(matrix);
                break;
            case MotionEvent.ACTION_UP:
                // Only a touch with no accepted move counts as a tap; a drag that matrixCheck
                // rejected every time still counts as one.
                if (!mIsMoveOrZoom) {
                    checkRealPoint(x_down, y_down);
                }
                mIsMoveOrZoom = false;
                // fall through
            case MotionEvent.ACTION_POINTER_UP:
                // Once a pinch finger lifts, mode is NONE and the remaining finger's moves are
                // ignored until a new ACTION_DOWN.
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // a second finger touches the screen
                mode = ZOOM;
                x_down2 = event.getX();
                y_down2 = event.getY();
                oldDist = spacing(event);
                savedMatrix.set(matrix);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    midPoint(mid, event);
                    matrix1.set(savedMatrix);
                    float newDist = spacing(event);
                    // Fingers that start 100 px apart and are now 150 px apart give rate 1.5,
                    // scaling the snapshot by 1.5 about their midpoint.
                    float rate = newDist / oldDist;
                    matrix1.postScale(rate, rate, mid.x, mid.y);//随着缩放 重新修改mix矩阵
                    matrixCheck = matrixCheck();
                    if (matrixCheck == false) {
                        // The candidate replaces matrix only when no limit is broken, and
                        // drawCanvas uses it for the next frame.
                        matrix.set(matrix1);
                        invalidate();
                        mIsMoveOrZoom = true;
                    }
                } else if (mode == DRAG) {
                    matrix1.set(savedMatrix);
                    matrix1.postTranslate(event.getX() - x_down, event.getY() - y_down);
                    matrixCheck = matrixCheck();
                    if (matrixCheck == false) {
                        matrix.set(matrix1);
                        invalidate();
                        mIsMoveOrZoom = true;
                    }
                }
                break;
        }
        return true;
    }

    //点击坐标换算为真实坐标
    private float[] checkRealPoint(float x_down, float y_down) {
        // Touch coordinates are scaled by image width over view width on both axes, then mapped
        // through the inverse of matrix. With width 320 on a 640 px wide view and no pan or zoom,
        // a tap at (100, 50) becomes (50, 25).
        float[] point = {width * x_down / getWidth(), width * y_down / getWidth()};
        Matrix uMatrix = new Matrix();
        matrix.invert(uMatrix);
        uMatrix.mapPoints(point);
        LogUtil.d("x_down" + x_down + "y_" + y_down + "x " + point[0] + "y " + point[1]);
        return point;
    }

    /**
     * Needs two pointers; it is called only in ZOOM mode, which lasts just while a second finger
     * is down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    PointF mid = new PointF();

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // whether the current touch has already moved or zoomed the image
    boolean mIsMoveOrZoom = false;
    /**
     * matrix is the transform frames are drawn with, matrix1 the candidate built on each move, and
     * savedMatrix the snapshot taken when a gesture starts.
     */
    Matrix matrix = new Matrix();
    Matrix matrix1 = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Last matrixCheck result; true means the candidate was rejected.
     */
    boolean matrixCheck = false;

    /**
     * Maps the image corners (0,0), (width,0) and (0,height) through the affine part of matrix1.
     * It returns true, meaning reject, if the mapped top edge is under width or over ten times it,
     * or if the image shifts too far. Identity passes because the test is strict and its edge
     * equals width exactly.
     */
    private boolean matrixCheck() {
        float[] f = new float[9];
        matrix1.getValues(f);
        // 图片顶点的坐标
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        float x2 = f[0] * (width) + f[1] * 0 + f[2];
        float y2 = f[3] * (width) + f[4] * 0 + f[5];
        float y3 = f[3] * 0 + f[4] * (height) + f[5];
        // This local shadows the field, hence this.width below; it is the on-screen length of the
        // top edge, e.g. 640 for width 320 at scale 2.
        double width = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        // 图片缩小到小于原始宽度, 就不让缩小了
        if ((width < this.width)) {
            return true;
        }
        // 图片放大超过原始宽度十倍，就不让放大了
        if ((width > this.width * 10)) {
            return true;
        }
        // 限定图片可以移动的距离, 不能在控件范围内任意移动
        if (x2 < 0.2 * this.width || x1 > 0.8 * this.width || y3 < 0.2
                * height || y1 > 0.8 * height) {
            return true;
        }
        return false;
    }

}
