/*
 * Builds parts the preview uses on their own and checks their rules: the click listener's
 * double-tap drop, storage volumes and size text, the encoder colour format chosen from the codec
 * list, the video encoder's copy of a fed frame, and the vertical slider's clamping and listener
 * calls. Host adds codecs or waits on conditions where a part needs it.
 */
package com.ixvivio.smartcontroller;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvivio.host.Host;
import com.ixvivio.smartcontroller.UI.scaleruler.view.VerticalSlideView;
import com.ixvivio.smartcontroller.codec.coder.VideoEncoder3;
import com.ixvivio.smartcontroller.codec.utils.ClickUtils;
import com.ixvivio.smartcontroller.utils.StorageUtils;
import com.ixvivio.smartcontroller.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the parts the preview's jobs rest on.
 */
public class PartsTest extends AppTestBase {

    @Test
    public void aClickListenerTakesTheFirstClickAndDropsADoubleTap() {
        // An array so the anonymous listener can change the count.
        final int[] clicks = {0};
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new ClickUtils.OnClickListener() {
            @Override
            public void onClick(View v, int type, int pos, int child) {
                clicks[0]++;
            }
        });
        view.performClick();
        // A second click right away is dropped; once the main looper has idled 500 ms, a third
        // click counts again.
        view.performClick();
        assertEquals(1, clicks[0]);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.performClick();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void storageIsReportedPerVolumeRootWithReadableSizes() {
        Host.plugIn(false, false);
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<StorageUtils.Volume> volumes = StorageUtils.getVolume(context);
        assertFalse(volumes.isEmpty());
        StorageUtils.Volume volume = volumes.get(0);
        // The volume reported is the storage root, not the app's folder under Android/data.
        assertFalse(volume.getPath().contains("/Android/data/"));
        assertTrue(new File(volume.getPath()).isDirectory());
        assertEquals("mounted", volume.getState());
        assertTrue(volume.isEmulated());
        assertTrue(StorageUtils.getAvailableSize(volume.getPath()) > 0);
        assertTrue(StorageUtils.getTotalSize(volume.getPath()) >= StorageUtils.getAvailableSize(volume.getPath()));
        // A null path gives 0 rather than throwing.
        assertEquals(0, StorageUtils.getAvailableSize(null));

        // Two decimals and 1024-sized steps: 1536 is 1.50KB and 3<<30 is 3.00GB.
        assertEquals("512.00B", StorageUtils.fmtSpace(512));
        assertEquals("1.50KB", StorageUtils.fmtSpace(1536));
        assertEquals("3.00GB", StorageUtils.fmtSpace(3L << 30));
    }

    @Test
    public void theEncoderColourFormatComesFromTheCodecList() {
        // A decoder that takes semi-planar (21) is passed over; the encoder gives planar (19).
        Host.addAvcCodecInfo("test.avc.decoder", false, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        Host.addAvcCodecInfo("test.avc.encoder", true, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        assertEquals(19, Utils.checkColorFormat("video/avc"));
    }

    @Test
    public void theEncoderTakesAFedFrameAsItWasWhenTheCallerFillsItsArrayAgain() throws Exception {
        Host.plugIn(false, false);
        File mp4 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fed.mp4");
        VideoEncoder3 encoder = new VideoEncoder3();
        encoder.setSavePath(mp4.getPath());
        // The path is set before prepare and start; the size here is 64x48 in semi-planar.
        encoder.prepare(64, 48, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        encoder.start();
        // One YUV 4:2:0 frame: 64*48*3/2 = 4608 bytes.
        byte[] frame = new byte[64 * 48 * 3 / 2];
        Arrays.fill(frame, (byte) 1);
        // A copy of the bytes as fed, to compare with what was muxed.
        byte[] fed = frame.clone();
        encoder.feedData(frame);
        // The file has bytes once the first frame is encoded, so the refill below comes after the
        // feed was taken.
        assertTrue("encoded", Host.waitFor(() -> mp4.length() > 0, 5000));
        Arrays.fill(frame, (byte) 2);   // the next frame, not fed yet
        // Lets the encoder run on with the refilled array; a late read of it would show as 2s in
        // the output.
        Host.run(300);
        encoder.stop();
        // The host's encoder deflates each frame; its muxer stores the samples one after another.
        byte[] muxed = Files.readAllBytes(mp4.toPath());
        // Reads one deflate stream per sample; getRemaining tells where the next begins. If 100 of
        // 160 bytes remain, the next starts at 60. Every sample must equal the frame as fed.
        for (int at = 0; at < muxed.length; ) {
            Inflater inflater = new Inflater();
            inflater.setInput(muxed, at, muxed.length - at);
            byte[] sample = new byte[frame.length];
            inflater.inflate(sample);
            assertArrayEquals(fed, sample);
            at = muxed.length - inflater.getRemaining();
            // Frees each inflater's native memory before the next stream.
            inflater.end();
        }
    }

    @Test
    public void theSliderClampsAndTellsOnlyOfChangesByHand() {
        VerticalSlideView slider = new VerticalSlideView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        List<Float> told = new ArrayList<>();
        slider.setValueChangeListener(told::add);
        // The value is rounded and clamped into 1..100, so 50.4 gives 50 and 500 gives 100; init
        // calls don't reach the listener.
        slider.initViewParam(50.4f, 100, 1);
        assertEquals(50f, slider.getValue(), 0);
        slider.initViewParam(500, 100, 1);
        assertEquals(100f, slider.getValue(), 0);
        assertTrue(told.isEmpty());

        // 101 clamps to 100, the current value, so nothing is told; 99 is told, and -5 clamps to 1
        // and is told.
        slider.setValue(101);
        assertTrue(told.isEmpty());
        slider.setValue(99);
        slider.setValue(-5);
        assertEquals(Arrays.asList(99f, 1f), told);

        // 99 px for the 99 steps from 1 to 100 makes one pixel one step: dragging up 30 px from
        // y=90 to 60 moves the value from 1 to 31.
        slider.layout(0, 0, 40, 99);
        long now = SystemClock.uptimeMillis();
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 90, 0));
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, 60, 0));
        assertEquals(31f, slider.getValue(), 0);
    }
}
