/*
 * Drives the preview's settings popup through its radios, switches and seek bars, then checks what
 * each choice wrote to the stored settings in CameraSettingHelper and what it sent to the camera,
 * read back through control(n). Every test first opens the popup with openSettings, and turn
 * clicks the on or off half of a switch. Bin and format choices reset the camera's ROI on another
 * thread, so those checks poll with Host.waitFor for up to 10 s.
 */
package com.ixvivio.smartcontroller;

import android.view.View;
import android.widget.PopupWindow;

import com.ixvivio.host.Host;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.xw.repo.BubbleSeekBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings popup (commonSetting) writing to the preferences and to the camera. */
public class SettingsPopupTest extends AppTestBase {

    /**
     * Constants.needReticle is static, so if it were not reset here, the reticle switched on in
     * choicesAreStoredAndTabsSwitch would stay on for later tests in the same process.
     */
    @After
    public void hideReticle() {
        // Kept for the process, not in the settings.
        Constants.needReticle = false;
    }

    /**
     * The popup is held in a private field of the preview, so reflection reads it. Finding views
     * in its content view keeps lookups to the popup, away from the preview's own views.
     */
    private View openSettings() {
        openPreview();
        preview.findViewById(R.id.setting_btn).performClick();
        PopupWindow popup = ReflectionHelpers.getField(preview, "commonSettingPopupWindow");
        assertTrue("settings shown", popup.isShowing());
        return popup.getContentView();
    }

    /**
     * Each switch is a view holding a switch_on and a switch_off child. Clicking one of them sets
     * the state directly, so calling it twice with the same value is not a toggle.
     */
    private static void turn(View popup, int switchId, boolean on) {
        popup.findViewById(switchId).findViewById(on ? R.id.switch_on : R.id.switch_off).performClick();
    }

    @Test
    public void choicesAreStoredAndTabsSwitch() {
        // Stored "SD card" with no card mounted: the popup falls back to the device's storage.
        CameraSettingHelper.setIsSaveToSDCard(true);
        View popup = openSettings();

        // Each of these four radios stores index 1, except the seconds unit, which stores 2.
        popup.findViewById(R.id.fit).performClick();
        popup.findViewById(R.id.raw).performClick();
        popup.findViewById(R.id.aduio_music).performClick();
        popup.findViewById(R.id.exp_unit_radio_s).performClick();
        assertEquals(1, CameraSettingHelper.getPicSaveFormat());
        assertEquals(1, CameraSettingHelper.getVideoSaveFormat());
        assertEquals(1, CameraSettingHelper.getMp4AddAudioMode());
        assertEquals(2, CameraSettingHelper.getExposureUnit());
        // One second reads as 1000000, so the exposure control is in microseconds.
        assertEquals(1000000, control(1));   // the exposure slider moves to 1 s
        // Puts the unit back to ms so later code starts from that unit again.
        popup.findViewById(R.id.exp_unit_radio_ms).performClick();

        // With no card mounted, the SD radio is hidden, savePath is rebuilt from the device's
        // storage and the stored SD flag is cleared.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.save_in_sd_radio).getVisibility());
        assertEquals(Constants.selfPath + Constants.detailPathOnLocal, Constants.savePath);
        assertFalse(CameraSettingHelper.getIsSaveToSDCard());

        turn(popup, R.id.reticle_switch, true);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.reticle_view).getVisibility());

        popup.findViewById(R.id.switch_to_advanced_setting).performClick();
        assertEquals(View.GONE, popup.findViewById(R.id.normal_setting).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.advanced_setting).getVisibility());
        popup.findViewById(R.id.switch_to_normal_setting).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.normal_setting).getVisibility());
    }

    @Test
    public void switchesAndSeekBarsWriteCameraControls() {
        View popup = openSettings();

        // The 80 option writes 80 to the camera but stores its index, 2.
        popup.findViewById(R.id.usbtraffic80wrap).performClick();
        assertEquals(80, control(6));
        assertEquals(2, CameraSettingHelper.getUsbTraffic());

        // The flip control is a bit sum: vertical alone reads 2 and both read 3, so horizontal
        // adds 1. Turning both off brings it back to 0.
        turn(popup, R.id.flip_vertical_switch, true);
        assertEquals(2, control(9));
        turn(popup, R.id.flip_horizontal_switch, true);
        assertEquals(3, control(9));
        assertTrue(CameraSettingHelper.getFlipHorizontal() && CameraSettingHelper.getFlipVertical());
        turn(popup, R.id.flip_vertical_switch, false);
        turn(popup, R.id.flip_horizontal_switch, false);
        assertEquals(0, control(9));

        // Hardware bin and high speed go to separate controls, 13 and 14, each set to 1 when on.
        turn(popup, R.id.hard_bin_switch, true);
        turn(popup, R.id.high_speed_switch, true);
        assertEquals(1, control(13));
        assertEquals(1, control(14));
        assertTrue(CameraSettingHelper.getHardwareBin() && CameraSettingHelper.getHighSpeed());
        turn(popup, R.id.hard_bin_switch, false);
        turn(popup, R.id.high_speed_switch, false);
        assertEquals(0, control(13));

        // The cooler: on writes the seek bar's target (16), then switches on (17).
        BubbleSeekBar cooler = popup.findViewById(R.id.cooler_seekbar);
        // The progress is set before the switch is turned on, so the on click must read the seek
        // bar to write -10. Once the cooler is on, moving the bar to -15 writes at once.
        cooler.setProgress(-10);
        turn(popup, R.id.cooler_switch, true);
        assertEquals(-10, control(16));
        assertEquals(1, control(17));
        cooler.setProgress(-15);
        assertEquals(-15, control(16));
        turn(popup, R.id.cooler_switch, false);
        assertEquals(0, control(17));

        // Auto-exposure limits: the seek bar takes the chosen control's range and writes to it
        // only (target brightness 12 is chosen first).
        BubbleSeekBar auto = popup.findViewById(R.id.auto_params_seekbar);
        // The target brightness is kept here so the check at 118 can show that writing max gain
        // left it unchanged.
        long target = control(12);
        // Choosing max gain sets the bar's top to 300 and its progress to the current control(10).
        popup.findViewById(R.id.auto_params_max_gain_radio).performClick();
        assertEquals("300", ((android.widget.TextView) popup.findViewById(R.id.auto_params_seekbar_max_tv)).getText().toString());
        assertEquals(control(10), auto.getProgress());
        auto.setProgress(200);
        assertEquals(200, control(10));
        assertEquals(target, control(12));
        // After the switch to max exposure, 500 goes only to control 11, and control 10 keeps 200.
        popup.findViewById(R.id.auto_params_max_exp_radio).performClick();
        auto.setProgress(500);
        assertEquals(500, control(11));
        assertEquals(200, control(10));
    }

    @Test
    public void binAndRawFormatReapplyTheResolution() {
        View popup = openSettings();
        // This width is the bin 1 width: bin 2 halves it, and going back to bin 1 restores it.
        int width = roi().getImgWidth();

        // Bins are stored as bin minus one: bin 2 stores 1 and bin 3 stores 2.
        popup.findViewById(R.id.bin2).performClick();
        assertEquals(1, CameraSettingHelper.getBin());
        assertTrue("bin 2", Host.waitFor(() -> roi().getiBin() == 2, 10000));
        assertEquals(width / 2, roi().getImgWidth());
        popup.findViewById(R.id.bin1).performClick();
        assertTrue("bin 1", Host.waitFor(() -> roi().getiBin() == 1, 10000));
        assertEquals(width, roi().getImgWidth());

        // RAW16 stores format 1 and shows up in the ROI as image type 2. RAW8 is type 0.
        popup.findViewById(R.id.raw16).performClick();
        assertEquals(1, CameraSettingHelper.getOriginFormat());
        assertTrue("RAW16", Host.waitFor(() -> roi().getImgType() == 2, 10000));

        popup.findViewById(R.id.radio_bin3).performClick();
        assertEquals(2, CameraSettingHelper.getBin());
        assertTrue("bin 3", Host.waitFor(() -> roi().getiBin() == 3, 10000));

        // Returns to bin 1 and RAW8 so the test ends with the resolution it started with.
        popup.findViewById(R.id.bin1).performClick();
        popup.findViewById(R.id.raw8).performClick();
        assertTrue("bin 1, RAW8", Host.waitFor(() -> roi().getiBin() == 1 && roi().getImgType() == 0, 10000));
        awaitFrames();
    }
}
