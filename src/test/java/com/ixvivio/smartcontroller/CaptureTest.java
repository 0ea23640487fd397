/*
 * Drives the opened preview through picture mode and checks what each shot leaves on disk. Each
 * test clicks the preview's buttons and waits for the saved toast. It then reads
 * Constants.lastFilePath and checks that file against the current ROI. JPGs are checked by
 * decoding them to a bitmap, and FITS files by parsing their 80-byte header cards and checking the
 * block-padded size. The settings text written beside a photo is checked for its section header
 * and CRLF-ended lines. assertJpg and assertFits are static and package-visible, so other classes
 * in the package can call them.
 */
package com.ixvivio.smartcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.PopupWindow;

import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.norsarex.ASIROIFormat;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Picture mode: mode switch, photos as JPG, FITS and FITS+JPG, a series, the saved toast. */
public class CaptureTest extends AppTestBase {

    /**
     * In video mode the picture button is hidden and the pic_view popup holds the video limits
     * (no_limit_tv). Back in picture mode the buttons swap again and the popup holds the
     * single-frame picture layout.
     */
    @Test
    public void modeSwitchSwapsButtonsAndLimitPopups() {
        openPreview();
        View pic = preview.findViewById(R.id.take_pic_btn);
        View video = preview.findViewById(R.id.take_video_btn);
        preview.findViewById(R.id.video_mode_btn).performClick();
        assertEquals(View.INVISIBLE, pic.getVisibility());
        assertEquals(View.VISIBLE, video.getVisibility());
        // Each storage label must be a number, an optional K, M, G or T, then B, such as "3.00GB"
        // or "512.00B".
        assertTrue("storage space", text(R.id.available_space).matches("[0-9.]+[KMGT]?B")
                && text(R.id.total_space).matches("[0-9.]+[KMGT]?B"));
        preview.findViewById(R.id.pic_view).performClick();
        PopupWindow limits = latestPopup();
        assertNotNull("video limits", limits.getContentView().findViewById(R.id.no_limit_tv));
        // Dismissed before switching back, so this popup is not still showing when the
        // picture-mode popup opens.
        limits.dismiss();

        preview.findViewById(R.id.picture_mode_btn).performClick();
        assertEquals(View.VISIBLE, pic.getVisibility());
        assertEquals(View.INVISIBLE, video.getVisibility());
        preview.findViewById(R.id.pic_view).performClick();
        assertNotNull("picture limits", latestPopup().getContentView().findViewById(R.id.pic_single_frame_layout));
        latestPopup().dismiss();
    }

    @Test
    public void jpgPhotoWithSettingsFileAndOpen() throws Exception {
        openPreview();
        ASIROIFormat roi = roi();
        View settings = preview.findViewById(R.id.setting_btn);
        preview.findViewById(R.id.take_pic_btn).performClick();
        // Checked right after the click, before the toast: the settings button stays disabled
        // while the capture runs.
        assertFalse("controls locked while taking", settings.isEnabled());
        // No earlier toast exists in this test, so null is passed; the FITS test passes its first
        // toast when waiting for the second shot.
        PopupWindow toast = awaitSavedToast(null);
        assertTrue("controls back", settings.isEnabled());
        String path = Constants.lastFilePath;
        // A six-digit folder under DCIM/Capture and a nine-digit name, e.g.
        // .../DCIM/Capture/000101/123456789.jpg.
        assertTrue(path, path.matches(".*/DCIM/Capture/\\d{6}/\\d{9}\\.jpg"));
        assertJpg(path, roi);

        // The settings file has the photo's base name with ".jpg" swapped for
        // ".CameraSettings.txt".
        String txt = settingsText(path.replace(".jpg", ".CameraSettings.txt"));
        assertTrue(txt, txt.startsWith("[" + Constants.camName + "]\r\n"));
        assertTrue(txt, txt.contains("Resolution=" + roi.getImgWidth() + "X" + roi.getImgHeight() + "\r\n"));
        assertTrue(txt, txt.contains("Colour Space=RGB32 compressed\r\n"));
        // (?s) lets .* cross the other CRLF lines; the exposure is digits, an optional "(Auto)",
        // then the unit text.
        assertTrue(txt, txt.matches("(?s).*\r\nExposure=\\d+(\\(Auto\\))?\\(Exposure Time\\(us\\)\\)\r\n.*"));
        openFromToast(toast, "saved successfully", path, "image/*");
    }

    @Test
    public void fitsAndFitsPlusJpgInRaw8AndRaw16() throws Exception {
        openPreview();
        // Format 1 gives a FITS file only; format 2 is used further down for a JPG plus a FITS
        // twin.
        CameraSettingHelper.setPicSaveFormat(1);
        preview.findViewById(R.id.take_pic_btn).performClick();
        PopupWindow toast = awaitSavedToast(null);
        String fits = Constants.lastFilePath;
        assertTrue(fits, fits.endsWith(".fits"));
        // 8 is the BITPIX expected while the camera is still in RAW8.
        assertFits(fits, roi(), 8);
        assertTrue(settingsText(fits.replace(".fits", ".CameraSettings.txt")).contains("Colour Space=RAW8\r\n"));
        openFromToast(toast, "saved in RAW format", fits, "application/fits");

        switchToRaw16();
        CameraSettingHelper.setPicSaveFormat(2);
        preview.findViewById(R.id.take_pic_btn).performClick();
        toast = awaitSavedToast(toast);
        String jpg = Constants.lastFilePath;
        assertTrue(jpg, jpg.endsWith(".jpg"));
        assertJpg(jpg, roi());
        // The FITS twin shares the JPG's base name and, after switchToRaw16, holds 16-bit pixels.
        assertFits(jpg.replace(".jpg", ".fits"), roi(), 16);
        openFromToast(toast, "saved successfully", jpg, "image/*");
    }

    @Test
    public void photoSeriesWithIntervalFromLimitsPopup() throws Exception {
        openPreview();
        preview.findViewById(R.id.pic_view).performClick();
        View popup = latestPopup().getContentView();
        popup.findViewById(R.id.pic_multi_frame_layout).performClick();
        // Together these four wheel positions give 3 frames and a 1-second interval, as the two
        // asserts after the close click confirm.
        scrollWheel(popup, R.id.frame_limit_count_val_list1, 0);
        scrollWheel(popup, R.id.frame_limit_count_val_list2, 3);
        scrollWheel(popup, R.id.interval_minute_val_list, 0);
        scrollWheel(popup, R.id.interval_second_val_list, 1);
        popup.findViewById(R.id.pic_frame_limit_close_layout).performClick();
        assertEquals(3, CameraSettingHelper.getPicLimitFrames());
        assertEquals(1, CameraSettingHelper.getPicIntervalSeconds());

        long start = System.currentTimeMillis();
        preview.findViewById(R.id.take_pic_btn).performClick();
        awaitSavedToast(null);
        // Three frames with 1 s between them span at least two intervals, hence the 2000 ms floor.
        assertTrue("interval kept", System.currentTimeMillis() - start >= 2000);
        String last = Constants.lastFilePath;
        assertTrue(last, last.endsWith("_0003.jpg"));
        // Series files share one base and end in _0001 to _0003, so the base is the last path
        // minus "_0003.jpg".
        String base = last.substring(0, last.length() - "_0003.jpg".length());
        for (int i = 1; i <= 3; i++) {
            assertJpg(base + "_000" + i + ".jpg", roi());
        }
        // The series stops at the set count: no fourth frame.
        assertFalse(new File(base + "_0004.jpg").exists());
        // The series' settings name joins "CameraSettings.txt" straight onto the base, with no dot
        // as single photos have.
        assertTrue(settingsText(base + "CameraSettings.txt").contains("Colour Space=RGB32 compressed"));
    }

    /**
     * Reads the whole file and decodes it with BitmapFactory; a null bitmap means the bytes are
     * not a decodable image, and the size must equal the ROI's width and height.
     */
    static void assertJpg(String path, ASIROIFormat roi) throws Exception {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertNotNull(path + " decodes", bitmap);
        assertEquals(roi.getImgWidth(), bitmap.getWidth());
        assertEquals(roi.getImgHeight(), bitmap.getHeight());
    }

    /**
     * The file must be a whole number of 2880-byte blocks. Its header is read as 80-byte ASCII
     * cards until END, and each card with '=' in column 9 is stored as key to value, with any "/"
     * comment cut off.
     */
    static void assertFits(String path, ASIROIFormat roi, int bitpix) throws Exception {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        assertEquals("2880-byte blocks", 0, data.length % 2880);
        Map<String, String> cards = new HashMap<>();
        int end = -1;
        // The loop stops at the END card or when fewer than 80 bytes are left.
        for (int i = 0; end < 0 && i + 80 <= data.length; i += 80) {
            String card = new String(data, i, 80, StandardCharsets.US_ASCII);
            if (card.startsWith("END ")) {
                end = i + 80;
            } else if (card.charAt(8) == '=') {
                // The key is the first 8 characters trimmed and the value starts after "= ":
                // "BITPIX  =                   16 / bits" gives BITPIX to "16".
                cards.put(card.substring(0, 8).trim(), card.substring(10).split("/")[0].trim());
            }
        }
        assertTrue("END card", end > 0);
        assertEquals("T", cards.get("SIMPLE"));
        assertEquals("" + bitpix, cards.get("BITPIX"));
        assertEquals("2", cards.get("NAXIS"));
        assertEquals("" + roi.getImgWidth(), cards.get("NAXIS1"));
        assertEquals("" + roi.getImgHeight(), cards.get("NAXIS2"));
        // The header is rounded up to whole blocks: END in the first block gives end = 720 and
        // header = 2880. The frame is w*h*bitpix/8 bytes, so 100x100 at 8 bits is 10000 bytes,
        // rounded to 4 blocks, 11520.
        int header = (end + 2879) / 2880 * 2880;
        int frame = roi.getImgWidth() * roi.getImgHeight() * bitpix / 8;
        // The data is also padded to whole blocks, so the file must be exactly header plus rounded
        // frame; any extra bytes fail.
        assertEquals(header + (frame + 2879) / 2880 * 2880, data.length);
    }
}
