// Stand-in for yasea's SrsRecordHandler: a main-thread Handler for recording events. This
// stand-in has no recorder, so nothing is ever sent to the listener.
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class SrsRecordHandler extends Handler {

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIOException(IOException e);

        void onRecordIllegalArgumentException(IllegalArgumentException e);
    }

    public SrsRecordHandler(SrsRecordListener listener) {
        super(Looper.getMainLooper());
    }
}
