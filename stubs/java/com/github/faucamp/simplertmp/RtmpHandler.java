// Stand-in for SimpleRtmp's RtmpHandler: a main-thread Handler that passes RTMP connection
// events to its listener.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.SocketException;

public class RtmpHandler extends Handler {

    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }

    /**
     * Only six of the listener's thirteen callbacks can ever be called in this stub, since it
     * posts just these six events; the library's handler also has notify methods for audio
     * streaming, disconnect, the two bitrates and the socket, IO and illegal-state exceptions.
     */
    private static final int MSG_CONNECTING = 0;
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_VIDEO_STREAMING = 2;
    private static final int MSG_STOPPED = 3;
    private static final int MSG_VIDEO_FPS_CHANGED = 4;
    private static final int MSG_ILLEGAL_ARGUMENT_EXCEPTION = 5;

    private final RtmpListener listener;

    public RtmpHandler(RtmpListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyRtmpConnecting(String msg) {
        obtainMessage(MSG_CONNECTING, msg).sendToTarget();
    }

    public void notifyRtmpConnected(String msg) {
        obtainMessage(MSG_CONNECTED, msg).sendToTarget();
    }

    public void notifyRtmpVideoStreaming() {
        sendEmptyMessage(MSG_VIDEO_STREAMING);
    }

    public void notifyRtmpStopped() {
        sendEmptyMessage(MSG_STOPPED);
    }

    public void notifyRtmpVideoFpsChanged(double fps) {
        obtainMessage(MSG_VIDEO_FPS_CHANGED, fps).sendToTarget();
    }

    public void notifyRtmpIllegalArgumentException(IllegalArgumentException e) {
        obtainMessage(MSG_ILLEGAL_ARGUMENT_EXCEPTION, e).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case MSG_CONNECTING:
                listener.onRtmpConnecting((String) msg.obj);
                break;
            case MSG_CONNECTED:
                listener.onRtmpConnected((String) msg.obj);
                break;
            case MSG_VIDEO_STREAMING:
                listener.onRtmpVideoStreaming();
                break;
            case MSG_STOPPED:
                listener.onRtmpStopped();
                break;
            case MSG_VIDEO_FPS_CHANGED:
                listener.onRtmpVideoFpsChanged((Double) msg.obj);
                break;
            case MSG_ILLEGAL_ARGUMENT_EXCEPTION:
                listener.onRtmpIllegalArgumentException((IllegalArgumentException) msg.obj);
                break;
        }
    }
}
