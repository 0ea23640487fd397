// Stand-in for yasea's SrsEncodeHandler: a main-thread Handler that passes encoder events to
// its listener.
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SrsEncodeHandler extends Handler {

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }

    private static final int MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION = 0;

    private final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    void notifyEncodeIllegalArgumentException(IllegalArgumentException e) {
        obtainMessage(MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION, e).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // This stub only ever delivers the illegal-argument event, unlike yasea, which also posts
        // network weak and resume events.
        if (listener != null && msg.what == MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION) {
            listener.onEncodeIllegalArgumentException((IllegalArgumentException) msg.obj);
        }
    }
}
