/*
 * Robolectric tests that record in video mode through the preview screen's buttons and check what
 * lands on disk: the path in Constants.lastFilePath, the CameraSettings.txt beside it, and AVI and
 * SER headers read back little-endian. Limits come either from the video-limits popup, with its
 * wheels and its OK button, or straight from CameraSettingHelper. Each recording ends on a second
 * tap or at its limit, and the test then waits for the saved toast. Three tests work below the
 * screen: the save-folder failure path, MP4Writer3's start and bit rate, and the audio thread's
 * microphone state.
 */
package com.ixvivio.smartcontroller;

import android.media.AudioRecord;
import android.view.View;
import android.widget.PopupWindow;

import com.ixvivio.host.Host;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.MP4Writer3;
import com.norsarex.ASIROIFormat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Video mode: MP4, AVI, SER and MP4+raw recordings with no limit, a time and a frame limit. */
public class RecordTest extends AppTestBase {

    @Test
    public void mp4WithoutLimitStopsOnSecondTapWithTimer() throws Exception {
        openPreview();
        // Video mode must be on before the capture button records.
        preview.findViewById(R.id.video_mode_btn).performClick();
        View recording = preview.findViewById(R.id.recording_progress_ll);
        preview.findViewById(R.id.take_video_btn).performClick();
        assertEquals(View.VISIBLE, recording.getVisibility());
        // The settings button stays disabled for as long as the recording runs.
        assertFalse("controls locked", preview.findViewById(R.id.setting_btn).isEnabled());
        assertTrue("timer", Host.waitFor(() -> !text(R.id.recording_time_tv).equals("00:00:00"), 15000));
        assertEquals("still recording", View.VISIBLE, recording.getVisibility());

        // A second tap on the same button stops the recording with no limit set.
        preview.findViewById(R.id.take_video_btn).performClick();
        PopupWindow toast = awaitSavedToast(null);
        assertEquals(View.INVISIBLE, recording.getVisibility());
        assertTrue("controls back", preview.findViewById(R.id.setting_btn).isEnabled());
        String mp4 = Constants.lastFilePath;
        // A six-digit folder holding a nine-digit .mp4 file name.
        assertTrue(mp4, mp4.matches(".*/\\d{6}/\\d{9}\\.mp4"));
        assertTrue("mp4 written", new File(mp4).length() > 0);
        // The settings file shares the video's name, with .CameraSettings.txt in place of .mp4.
        String txt = settingsText(mp4.replace(".mp4", ".CameraSettings.txt"));
        // Lines end in CRLF; the resolution must match the current ROI.
        assertTrue(txt, txt.contains("Resolution=" + roi().getImgWidth() + "X" + roi().getImgHeight() + "\r\nColour Space=YV12\r\n"));
        openFromToast(toast, "saved successfully", mp4, "video/*");
    }

    @Test
    public void aRecordingWhoseFolderCannotBeMadeEndsAndGivesTheControlsBack() throws Exception {
        openPreview();
        String savePath = Constants.savePath;
        // A file where the save folder should be: the day's folder cannot be made under it.
        Constants.savePath = File.createTempFile("capture", null).getPath() + "/";
        try {
            preview.findViewById(R.id.video_mode_btn).performClick();
            preview.findViewById(R.id.take_video_btn).performClick();
            View recording = preview.findViewById(R.id.recording_progress_ll);
            assertTrue("ended", Host.waitFor(() -> recording.getVisibility() == View.INVISIBLE, 15000));
            assertTrue("controls back", preview.findViewById(R.id.setting_btn).isEnabled());
        } finally {
            Constants.savePath = savePath;
        }
    }

    @Test
    public void rawRaw8RecordsAviUntilTimeLimit() throws Exception {
        openPreview();
        CameraSettingHelper.setVideoSaveFormat(1);
        View popup = videoLimits();
        popup.findViewById(R.id.time_limit_tv).performClick();
        // Minutes 0 and seconds 2 make a 2-second limit.
        scrollWheel(popup, R.id.time_minute_val_list, 0);
        scrollWheel(popup, R.id.time_second_val_list, 2);
        startQuickCapture(popup);
        // Limit type 1 is the time limit; the frame test below uses type 2.
        assertEquals(1, CameraSettingHelper.getVideoLimitType());
        assertEquals(2, CameraSettingHelper.getVideoLimitSeconds());

        long start = System.currentTimeMillis();
        preview.findViewById(R.id.take_video_btn).performClick();
        PopupWindow toast = awaitSavedToast(null);
        // From the tap to the toast must take at least the 2 s limit.
        assertTrue("time limit kept", System.currentTimeMillis() - start >= 2000);
        String avi = Constants.lastFilePath;
        assertTrue(avi, avi.endsWith(".avi"));
        assertAvi(avi, roi());
        assertTrue(settingsText(avi.replace(".avi", ".CameraSettings.txt")).contains("Colour Space=RAW8\r\n"));
        openFromToast(toast, "saved in RAW format", avi, "video/*");
    }

    @Test
    public void mp4PlusRawInRaw16RecordsSerUntilFrameLimit() throws Exception {
        openPreview();
        switchToRaw16();
        CameraSettingHelper.setVideoSaveFormat(2);
        View popup = videoLimits();
        popup.findViewById(R.id.frame_limit_tv).performClick();
        // 75 frames: the ones wheel must reach past 60.
        scrollWheel(popup, R.id.frame_limit_count_val_list1, 0);
        // The wheels are set to 0 and 75, which the helper reads back as 75 frames.
        scrollWheel(popup, R.id.frame_limit_count_val_list2, 75);
        startQuickCapture(popup);
        assertEquals(2, CameraSettingHelper.getVideoLimitType());
        assertEquals(75, CameraSettingHelper.getVideoLimitFrames());

        preview.findViewById(R.id.take_video_btn).performClick();
        PopupWindow toast = awaitSavedToast(null);
        String ser = Constants.lastFilePath;
        assertTrue(ser, ser.endsWith(".ser"));
        assertSer(ser, roi());
        assertTrue("mp4 written", new File(ser.replace(".ser", ".mp4")).length() > 0);
        assertTrue(settingsText(ser.replace(".ser", ".CameraSettings.txt")).contains("Colour Space=RAW16\r\n"));
        openFromToast(toast, "saved in RAW format", ser, "application/ser");
    }

    @Test
    public void aFrameLimitCountsCameraFramesNotLoopPasses() throws Exception {
        openPreview();
        CameraSettingHelper.setVideoSaveFormat(1);
        CameraSettingHelper.setVideoLimitType(2);
        CameraSettingHelper.setVideoLimitFrames(5);
        preview.findViewById(R.id.video_mode_btn).performClick();
        preview.findViewById(R.id.take_video_btn).performClick();
        awaitSavedToast(null);
        // Offset 48 is dwTotalFrames in the AVI main header, so exactly 5 camera frames must be
        // written.
        assertEquals("avi frames", 5, read(Constants.lastFilePath).getInt(48));
    }

    @Test
    public void mp4Writer3RatesTheFrameSizeAndTellsOfAFailedStart() {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(MP4Writer3.init(new File(dir, "a.mp4").getPath(), 640, 480, 1));
        // 80% of 12 bits a pixel at 25 frames a second
        Object encoder = ReflectionHelpers.getStaticField(MP4Writer3.class, "avcEncoder");
        // 12 bits × 25 fps × 0.8 = 240, so 640x480 gives a rate of 73728000.
        assertEquals(640 * 480 * 240, (int) ReflectionHelpers.getField(encoder, "rate"));
        MP4Writer3.writetrailer();
        // init returns false when the file's parent folder is missing.
        assertFalse("no folder", MP4Writer3.init(new File(dir, "none/b.mp4").getPath(), 640, 480, 1));
    }

    @Test
    public void theAudioThreadReadsFromARecordingMicrophone() throws Exception {
        // AudioCollectThread is an inner class, so it needs an enclosing DataManager.
        DataManager.AudioCollectThread audio = new DataManager().new AudioCollectThread();
        audio.init();
        AudioRecord record = ReflectionHelpers.getField(audio, "record");
        boolean[] recording = {false};
        // The fake source notes the record state on its first read, then stops the thread and
        // returns 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                recording[0] = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                audio.stopCollect();
                return 0;
            }
        });
        audio.start();
        audio.join(5000);
        assertTrue("recording", recording[0]);
    }

    private View videoLimits() {
        preview.findViewById(R.id.video_mode_btn).performClick();
        // In video mode this button opens the limits popup.
        preview.findViewById(R.id.pic_view).performClick();
        return latestPopup().getContentView();
    }

    /** The popup's OK (startQuickCapture) closes it, saving the limits. */
    private void startQuickCapture(View popup) {
        ArrayList<View> ok = new ArrayList<>();
        popup.findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        // OK must close the popup after saving.
        assertFalse(latestPopup().isShowing());
    }

    private static ByteBuffer read(String path) throws Exception {
        // Little-endian, the byte order of RIFF and SER headers.
        return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String fourcc(ByteBuffer b, int at) {
        return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
    }

    /** RIFF header with frame count and size, 'movi' frames and 'idx1' index agreeing. */
    private static void assertAvi(String path, ASIROIFormat roi) throws Exception {
        ByteBuffer b = read(path);
        assertEquals("RIFF", fourcc(b, 0));
        // The RIFF size counts everything after its own 8-byte header.
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals("AVI ", fourcc(b, 8));
        assertEquals("avih", fourcc(b, 24));
        int frames = b.getInt(48);
        assertTrue("frames " + frames, frames > 0);
        // Offsets 64 and 68 are dwWidth and dwHeight in the main header.
        assertEquals(roi.getImgWidth(), b.getInt(64));
        assertEquals(roi.getImgHeight(), b.getInt(68));
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset; the
        // search covers 4096 bytes.
        int movi = new String(b.array(), 0, 4096, StandardCharsets.ISO_8859_1).indexOf("movi");
        // The LIST size sits 4 bytes before 'movi' and includes it.
        int moviSize = b.getInt(movi - 4);
        // 'movi' plus, per frame, an 8-byte chunk header and one byte per pixel; 10 frames at
        // 640x480 give 3072084.
        assertEquals(4 + frames * (8 + roi.getImgWidth() * roi.getImgHeight()), moviSize);
        assertEquals("00db", fourcc(b, movi + 4));
        assertEquals("idx1", fourcc(b, movi + moviSize));
        // idx1 holds one 16-byte entry per frame.
        assertEquals(16 * frames, b.getInt(movi + moviSize + 4));
    }

    /** SER header of the frame size, 16 bits, little-endian, with the frame count patched. */
    private static void assertSer(String path, ASIROIFormat roi) throws Exception {
        ByteBuffer b = read(path);
        assertEquals("LUCAM-RECORDER", new String(b.array(), 0, 14, StandardCharsets.US_ASCII));
        // Offset 22 is the little-endian field, then width, height and pixel depth.
        assertEquals(1, b.getInt(22));
        assertEquals(roi.getImgWidth(), b.getInt(26));
        assertEquals(roi.getImgHeight(), b.getInt(30));
        assertEquals(16, b.getInt(34));
        int frames = b.getInt(38);
        // Never more frames than the 75-frame limit.
        assertTrue("frames " + frames, frames > 0 && frames <= 75);
        // A 178-byte header, 2 bytes per pixel per frame, and an 8-byte timestamp per frame at the
        // end.
        assertEquals(178L + frames * (roi.getImgWidth() * roi.getImgHeight() * 2L + 8), b.capacity());
    }
}
