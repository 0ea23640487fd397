/*
 * Opens the preview and drives its popups and pickers. Camera writes are read back through
 * control(n) and gamma through ImageTool. The first-run tips change CameraSettingHelper's flag.
 * The open and share buttons are followed through LFilePickerActivity to the intents it starts.
 * The live stream is followed as far as the screen-capture request, the RGBA to NV12 conversion
 * and the RTMP writer's error toast. withText, clickForPopup, seekBar and pick find views by text,
 * by position or through the picker.
 */
package com.ixvivio.smartcontroller;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvivio.host.Host;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.ImageTool;
import com.ixvivio.smartcontroller.Entity.RtmpWriter;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.xw.repo.BubbleSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older adjust popups, the first-run tips, the open/share pickers and the live stream. */
public class PopupsTest extends AppTestBase {

    /** The view of the given layout whose text is exactly this. */
    private static View withText(View root, String text) {
        // findViewsWithText also returns views whose text merely contains the string, so the loop
        // keeps only an exact match, or returns null.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private View clickForPopup(View button) {
        button.performClick();
        // The latest popup on the application's shadow must be showing after the click.
        PopupWindow popup = shadowOf(preview.getApplication()).getLatestPopupWindow();
        assertTrue("popup shown", popup.isShowing());
        return popup.getContentView();
    }

    private static BubbleSeekBar seekBar(ViewGroup controls, int index) {
        // Each child of the controls group is one row with its own seekbar; index picks the row.
        return controls.getChildAt(index).findViewById(R.id.seekbar);
    }

    @Test
    public void adjustPopupWritesControlsAndRestoresDefaults() {
        openPreview();
        ArrayList<View> adjust = new ArrayList<>();
        // The Adjust button is matched by content description, not by its text.
        preview.findViewById(R.id.top_control_layout).findViewsWithText(adjust, "Adjust", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View popup = clickForPopup(adjust.get(0));

        ViewGroup image = popup.findViewById(R.id.image_setting);
        seekBar(image, 0).setProgress(70);   // WB(R), control 3
        seekBar(image, 3).setProgress(80);   // Gamma, ImageTool
        assertEquals(70, control(3));
        assertEquals(80, ImageTool.getGamma());
        ViewGroup auto = popup.findViewById(R.id.auto_exp_setting);
        seekBar(auto, 1).setProgress(250);   // Max Gain, control 10
        assertEquals(250, control(10));

        // Defaults put back 52 on control 3, gamma 50 and 150 on control 10.
        popup.findViewById(R.id.setDefaultBtn).performClick();
        assertEquals(52, control(3));
        assertEquals(50, ImageTool.getGamma());
        assertEquals(150, control(10));

        // Cooler: a target that is not a number is refused; a number is written before the switch.
        TextView target = popup.findViewById(R.id.target_temp_val_tv);
        CompoundButton cooler = popup.findViewById(R.id.cooler_switch);
        target.setText("cold");
        cooler.setChecked(true);
        // With "cold" as target the switch falls back off and control 17 stays 0.
        assertFalse(cooler.isChecked());
        assertEquals(0, control(17));
        target.setText("-5");
        cooler.setChecked(true);
        // The target goes to control 16 and control 17 turns 1.
        assertEquals(-5, control(16));
        assertEquals(1, control(17));
        cooler.setChecked(false);
        assertEquals(0, control(17));

        popup.findViewById(R.id.setOkBtn).performClick();
    }

    @Test
    public void gainAndExposurePopupsWriteTheCamera() {
        openPreview();
        View topBar = preview.findViewById(R.id.top_control_layout);
        TextView gainTv = (TextView) withText(topBar, "Gain");
        View gain = clickForPopup(gainTv);
        seekBar(gain.findViewById(R.id.exposure_setting_alone), 0).setProgress(120);
        assertEquals("Gain:120", gainTv.getText().toString());
        assertEquals(120, control(0));

        TextView expTv = (TextView) withText(topBar, "EXP");
        View exposure = clickForPopup(expTv);
        long ms = control(1) / 1000;   // 10 ms at the start: the popup counts in ms
        exposure.findViewById(R.id.add).performClick();
        // One plus click adds 1 ms, that is 1000 on control 1.
        assertEquals((ms + 1) * 1000, control(1));
        assertEquals("EXP:" + (ms + 1) + "ms", expTv.getText().toString());
        exposure.findViewById(R.id.us_btn).performClick();
        exposure.findViewById(R.id.minus).performClick();
        // After switching to microseconds and one minus, the label shows the first number with
        // "us", such as 10us from 10ms, and control 1 drops below 1000.
        assertEquals("EXP:" + ms + "us", expTv.getText().toString());
        assertTrue(control(1) < 1000);
    }

    @Test
    public void firstRunTipsStepThroughAndGo() {
        // Set to false before opening so the tips run; going through all three leaves it true.
        CameraSettingHelper.setIsFirstTime(false);
        openPreview();
        View container = preview.findViewById(R.id.container);
        for (String tip : new String[]{"Pinch to zoom", "Drag to move", "Zoom in, then crop to set the ROI"}) {
            // Each tip is waited for, then "Got it" moves on to the next one.
            assertTrue(tip, Host.waitFor(() -> withText(container, tip) != null, 10000));
            withText(container, "Got it").performClick();
        }
        assertTrue("tips gone", Host.waitFor(() -> withText(container, "Got it") == null, 10000));
        assertTrue(CameraSettingHelper.getIsFirstTime());
    }

    /**
     * Clicks the button and checks that the picker opens at Constants.savePath. It then builds the
     * picker, clicks the row named "folder/file" and returns the intent the picker starts; it
     * throws if the row is missing.
     */
    private Intent pick(int buttonId, File file) {
        preview.findViewById(buttonId).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(LFilePickerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Constants.savePath, intent.getStringExtra(LFilePickerActivity.EXTRA_PATH));
        Activity picker = Robolectric.buildActivity(LFilePickerActivity.class, intent).setup().get();
        // The list is found by position: second child of the content's first child.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        String name = file.getParentFile().getName() + "/" + file.getName();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return shadowOf(picker).getNextStartedActivity();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void pickersOpenOrShareTheChosenFile() throws IOException {
        openPreview();
        // Empty files in a "000101" folder under savePath; the finally block removes them and the
        // folder.
        File dir = new File(Constants.savePath, "000101");
        File jpg = new File(dir, "picked.jpg");
        File txt = new File(dir, "picked.txt");
        dir.mkdirs();
        try {
            new FileOutputStream(jpg).close();
            new FileOutputStream(txt).close();

            Intent open = pick(R.id.openFileBtn, jpg);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.fromFile(jpg), open.getData());
            assertEquals("image/jpeg", open.getType());

            // Share comes wrapped in a chooser, so the ACTION_SEND intent is taken from
            // EXTRA_INTENT.
            Intent share = pick(R.id.shareBtn, txt).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(Uri.fromFile(txt), share.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("text/plain", share.getType());
        } finally {
            jpg.delete();
            txt.delete();
            dir.delete();
        }
    }

    @Test
    public void liveStreamAsFarAsTheHostGoes() {
        openPreview();
        withText(preview.findViewById(R.id.left_control_layout), "Live").performClick();
        ShadowActivity.IntentForResult request = shadowOf(preview).getNextStartedActivityForResult();
        assertNotNull("screen capture asked", request);
        assertEquals(91, request.requestCode);
        MediaProjectionManager projections = preview.getSystemService(MediaProjectionManager.class);
        // The request must be the system's screen-capture intent, matched by component.
        assertEquals(projections.createScreenCaptureIntent().getComponent(), request.intent.getComponent());

        // The host grants no MediaProjection (Robolectric has no projection service), so doLive
        // cannot mirror the screen. Its tail runs here on a frame of its size, as doLive runs it.
        int w = 640, h = 360;
        // Every pixel is R 100, G 150, B 200, opaque. Y = 0.257*100 + 0.504*150 + 0.098*200 + 16 ≈
        // 137, U = -0.148*100 - 0.291*150 + 0.439*200 + 128 ≈ 157, V = 0.439*100 - 0.368*150 -
        // 0.071*200 + 128 ≈ 102.
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = 100;
            rgba[i + 1] = (byte) 150;
            rgba[i + 2] = (byte) 200;
            rgba[i + 3] = (byte) 255;
        }
        byte[] yuv = new byte[w * h * 3 / 2];
        RtmpWriter[] writer = new RtmpWriter[1];
        // Writer creation and conversion run off the main thread, and the test waits up to 10 s
        // for the thread to end.
        Thread live = new Thread(() -> {
            writer[0] = new RtmpWriter("", preview, w, h, true);
            ImageTool.tonv12init(w, h, 8, 4, 0);
            ImageTool.tonv12(rgba, yuv, 8, 4);
        });
        live.start();
        assertTrue(Host.waitFor(() -> !live.isAlive(), 10000));
        // NV12 of the colour (BT.601): Y 137, then U 157 and V 102 interleaved.
        assertEquals(137, yuv[0] & 0xFF, 1);
        // The chroma plane starts at w*h, with U first and V right after it.
        assertEquals(157, yuv[w * h] & 0xFF, 1);
        assertEquals(102, yuv[w * h + 1] & 0xFF, 1);
        // The writer's URL is empty: the publisher refuses it and the writer says so.
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Invalid RTMP URL"), 10000));
        // After the refused URL, feeding a frame and stopping must still return without throwing.
        writer[0].feedData(yuv, w, h);
        writer[0].stop();
    }
}
