/*
 * Streams frames to an RTMP server through the yasea SrsCommonPublisher and turns publisher,
 * encoder and recorder events into toasts or log lines. The constructor builds and starts the
 * publisher on the UI thread and sets started only afterwards, so feedData calls made before then
 * do nothing. Byte frames are paced by making the caller sleep until 50 ms have passed since the
 * last frame, while int frames that arrive sooner are dropped. Each exception callback goes to
 * handleException, which shows the message and stops publishing and recording.
 */
package com.ixvivio.smartcontroller.Entity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.ixvivio.smartcontroller.MyApplication;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;

import net.ossrs.yasea.SrsCommonPublisher;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;

/**
 * RTMP push
 */
public class RtmpWriter implements RtmpHandler.RtmpListener, SrsEncodeHandler.SrsEncodeListener, SrsRecordHandler.SrsRecordListener {

    /**
     * RTMP frame pusher
     */
    private volatile SrsCommonPublisher mPublisher;

    private static final String TAG = "RtmpWriter";

    /**
     * One Toast is reused by showToast, so repeated network messages replace the text on screen
     * instead of queueing new toasts.
     */
    private Toast toast;

    /**
     * Whether the publisher has been set up and started
     */
    private volatile boolean started = false;

    /**
     * Wall-clock milliseconds of the last frame passed to the publisher, shared by both feedData
     * overloads. Because it starts at 0, the first frame is never delayed or dropped.
     */
    private long lastTime = 0;

    private Activity activity;

    /**
     * Creates a new instance of RTMP pusher
     * @param rtmpUrl RTMP URL of the target server
     * @param activity The master activity site
     * @param srcWidth video width
     * @param srcHeight video height
     * @param HDMode HD mode setting
     */
    public RtmpWriter(String rtmpUrl, Activity activity, int srcWidth, int srcHeight, boolean HDMode) {
        this.activity = activity;

        // The setup is posted to the UI thread, so the constructor may return before mPublisher
        // exists, and it stays null until this runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mPublisher = new SrsCommonPublisher();

                mPublisher.setEncodeHandler(new SrsEncodeHandler(RtmpWriter.this));
                mPublisher.setRtmpHandler(new RtmpHandler(RtmpWriter.this));
                mPublisher.setRecordHandler(new SrsRecordHandler(RtmpWriter.this));
                mPublisher.setOutputResolution(srcWidth, srcHeight);
                if (HDMode)
                    mPublisher.setVideoHDMode();
                else mPublisher.setVideoSmoothMode();
                mPublisher.startPublish(rtmpUrl);

                // Set after startPublish so that feedData never reaches the publisher before it
                // has been created and started.
                started = true;
            }
        });


    }

    /**
     * Stops the pushing
     */
    public void stop() {
        // Relies on the constructor's posted setup having run, since mPublisher is only assigned
        // there.
        mPublisher.stopPublish();
        mPublisher.stopRecord();
    }

    /**
     * Feeds data (bytes) to the pusher, waiting so that frames are at least 50ms apart
     */
    public void feedData(byte[] data, int width, int height) {
        if (started == true) {
            long now = System.currentTimeMillis();
            if (now - lastTime < 50) {
                try {
                    // Example: if the last frame went out 30 ms ago, the caller sleeps 20 ms, so
                    // callers faster than 20 frames per second are slowed down rather than losing
                    // frames.
                    Thread.sleep(50 - (now - lastTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mPublisher.feedData(data, width, height);
            // Read again after the publisher call, so the next gap is measured from when this
            // frame was handed over.
            lastTime = System.currentTimeMillis();
        }

    }

    /**
     * Feeds data (int array) to the pusher, dropping frames that come within 50ms of the last one
     */
    public void feedData(int[] data, int width, int height) {
        if (started == true){
            long now = System.currentTimeMillis();
            // Example: a frame 30 ms after the last one is discarded without touching lastTime, so
            // a frame at 55 ms is accepted.
            if (now - lastTime < 50) return;
            mPublisher.feedData(data, width, height);
            // Uses the time read before feeding, unlike the byte overload, which reads it
            // afterwards.
            lastTime = now;
        }

    }

    /**
     * Capture the screenshot of the activity's root view
     */
    public byte[] getScreenShot(Activity activity) {

        // Returns the raw pixel bytes of the root view's drawing cache in the bitmap's own pixel
        // layout, with no size or format attached; the dimensions are only logged.
        int vw = activity.getWindow().getDecorView().getRootView().getWidth();
        int vh = activity.getWindow().getDecorView().getRootView().getHeight();

        View view = activity.getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap temBitmap = view.getDrawingCache();

        int bytes = temBitmap.getByteCount();
        // Sized to the bitmap's byte count so that copyPixelsToBuffer fills it exactly and array()
        // yields the whole image.
        ByteBuffer buf = ByteBuffer.allocate(bytes);
        temBitmap.copyPixelsToBuffer(buf);
        byte[] byteArray = buf.array();

        Log.e("getScreenShot",String.format("w:%d, h:%d", temBitmap.getWidth(), temBitmap.getHeight()));
        return byteArray;

    }

    class CaptureScreenThread extends Thread {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {



        }
    }

    //RTMP Listener callbacks
    @Override
    public void onRtmpConnecting(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpConnected(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    @Override
    public void onRtmpAudioStreaming() {
    }

    @Override
    public void onRtmpStopped() {
        Toast.makeText(MyApplication.getContext(), "Stopped", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpDisconnected() {
        Toast.makeText(MyApplication.getContext(), "Disconnected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        Log.i(TAG, String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        int rate = (int) bitrate;
        // Integer division picks the unit: 1500.0 gives 1500 / 1000 = 1 and logs 1.500000 kbps,
        // while 800.0 gives 0 and logs 800 bps.
        if (rate / 1000 > 0) {
            Log.i(TAG, String.format("Video bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i(TAG, String.format("Video bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        int rate = (int) bitrate;
        // Same unit choice as for the video bitrate above.
        if (rate / 1000 > 0) {
            Log.i(TAG, String.format("Audio bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i(TAG, String.format("Audio bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        handleException(e);
    }

    @Override
    public void onNetworkWeak() {
        showToast("Network weak");
    }

    /**
     * Creates the shared toast on first use; after that it only updates the text and shows it
     * again.
     */
    private void showToast(String str){
        if(toast!= null) {
            toast.setText(str);
            toast.setDuration(toast.LENGTH_SHORT);
            toast.show();
        }else{
            toast = Toast.makeText(MyApplication.getContext(), str, Toast.LENGTH_SHORT);
            toast.show();

        }
    }
    @Override
    public void onNetworkResume() {
        showToast("Network resume");
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    @Override
    public void onRecordPause() {
        Toast.makeText(MyApplication.getContext(), "Record paused", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordResume() {
        Toast.makeText(MyApplication.getContext(), "Record resumed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordStarted(String msg) {
        Toast.makeText(MyApplication.getContext(), "Recording file: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordFinished(String msg) {
        Toast.makeText(MyApplication.getContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordIOException(IOException e) {
        handleException(e);
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    /**
     * Handles the general exceptions
     */
    private void handleException(Exception e) {
        // Stopping is inside the try, so a failure there, including a null mPublisher before setup
        // has run, is swallowed rather than thrown back into the calling handler.
        try {
            Toast.makeText(MyApplication.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            mPublisher.stopPublish();
            mPublisher.stopRecord();
        } catch (Exception e1) {
        }
    }
}
