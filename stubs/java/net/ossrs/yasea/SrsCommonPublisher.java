// Stand-in for yasea's SrsCommonPublisher. It neither encodes nor connects anywhere: it checks
// the URL and the frames it is given and reports through the handlers what a publisher would
// (connecting/connected, the measured frame rate about once a second, stopped, bad input).
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrsCommonPublisher {

    private static final Pattern RTMP_URL = Pattern.compile("^rtmp://([^/:\\s]+)(:\\d{1,5})?(/\\S*)?$",
            Pattern.CASE_INSENSITIVE);
    private static final long FPS_REPORT_INTERVAL_NS = 1000000000L;

    private SrsEncodeHandler encodeHandler;
    private RtmpHandler rtmpHandler;
    private int outputWidth;
    private int outputHeight;
    private boolean hdMode;

    private boolean publishing;
    /** Start of the current frame-rate window, or -1 before the first frame. */
    private long windowStartNs = -1;
    private int framesInWindow;

    public void setEncodeHandler(SrsEncodeHandler handler) {
        this.encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        this.rtmpHandler = handler;
    }

    /** Accepted; there is no recorder in this stand-in. */
    public void setRecordHandler(SrsRecordHandler handler) {
    }

    public void setOutputResolution(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void setVideoHDMode() {
        hdMode = true;
    }

    public void setVideoSmoothMode() {
        hdMode = false;
    }

    /**
     * Checks the URL (rtmp://host[:port][/path]). A bad one is reported as an
     * IllegalArgumentException; a good one as connecting and then connected.
     */
    public synchronized void startPublish(String url) {
        Matcher matcher = url == null ? null : RTMP_URL.matcher(url.trim());
        if (matcher == null || !matcher.matches()) {
            if (rtmpHandler != null) {
                rtmpHandler.notifyRtmpIllegalArgumentException(
                        new IllegalArgumentException("Invalid RTMP URL: " + (url == null ? "" : url)));
            }
            return;
        }
        String host = matcher.group(1);
        publishing = true;
        windowStartNs = -1;
        framesInWindow = 0;
        if (rtmpHandler != null) {
            rtmpHandler.notifyRtmpConnecting("Connecting to " + host);
            rtmpHandler.notifyRtmpConnected("Connected to " + host + " (" + outputWidth + "x" + outputHeight
                    + (hdMode ? ", HD" : ", smooth") + ")");
        }
    }

    public synchronized void stopPublish() {
        if (!publishing) {
            return;
        }
        publishing = false;
        if (rtmpHandler != null) {
            rtmpHandler.notifyRtmpStopped();
        }
    }

    /** Nothing is recorded in this stand-in, so there is nothing to stop or report. */
    public void stopRecord() {
    }

    /** A YUV 4:2:0 frame: at least width*height*3/2 bytes. */
    public synchronized void feedData(byte[] data, int width, int height) {
        if (!publishing) {
            return;
        }
        if (data == null || width <= 0 || height <= 0 || data.length < (long) width * height * 3 / 2) {
            reportBadFrame("YUV frame of " + (data == null ? 0 : data.length) + " bytes does not fit "
                    + width + "x" + height);
            return;
        }
        countFrame();
    }

    /** An ARGB frame: at least width*height pixels. */
    public synchronized void feedData(int[] data, int width, int height) {
        if (!publishing) {
            return;
        }
        if (data == null || width <= 0 || height <= 0 || data.length < (long) width * height) {
            reportBadFrame("ARGB frame of " + (data == null ? 0 : data.length) + " pixels does not fit "
                    + width + "x" + height);
            return;
        }
        countFrame();
    }

    private void reportBadFrame(String message) {
        if (encodeHandler != null) {
            encodeHandler.notifyEncodeIllegalArgumentException(new IllegalArgumentException(message));
        }
    }

    /** Counts frame intervals and reports the rate once a second's worth has passed. */
    private void countFrame() {
        long now = System.nanoTime();
        if (windowStartNs < 0) {
            windowStartNs = now;
            framesInWindow = 0;
            return;
        }
        framesInWindow++;
        long elapsed = now - windowStartNs;
        if (elapsed >= FPS_REPORT_INTERVAL_NS) {
            double fps = framesInWindow * 1e9 / elapsed;
            windowStartNs = now;
            framesInWindow = 0;
            if (rtmpHandler != null) {
                rtmpHandler.notifyRtmpVideoStreaming();
                rtmpHandler.notifyRtmpVideoFpsChanged(fps);
            }
        }
    }
}
