/*
 * Robolectric tests that open the preview screen through the inherited openPreview, act on it with
 * clicks, slider values, built touch events and reflection on private fields, and then check the
 * camera's control values, its ROI format and the frames that are drawn. Results arrive
 * asynchronously, so most checks poll with Host.waitFor and a timeout instead of asserting at
 * once. The helpers at the end map camera-image pixels to surface pixels, build multi-pointer
 * MotionEvents and find controls by type or text. Several tests change static state in Constants,
 * CameraSettingHelper or ImageTool, and some restore it in finally blocks so that later tests
 * start from the same values.
 */
package com.ixvivio.smartcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvivio.host.Host;
import com.ixvivio.smartcontroller.Activity.TestActivity2;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.ImageTool;
import com.ixvivio.smartcontroller.Entity.MP4Writer4;
import com.ixvivio.smartcontroller.OpenGL.CameraGLSurfaceViewPlus;
import com.ixvivio.smartcontroller.UI.AdjustControlViewV2;
import com.ixvivio.smartcontroller.UI.HistSurfaceView;
import com.ixvivio.smartcontroller.UI.HistSurfaceViewPlus;
import com.ixvivio.smartcontroller.UI.scaleruler.view.VerticalSlideView;
import com.norsarex.ASIPosition;
import com.norsarex.ASIROIFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preview's jobs, from the launcher to the simulated camera and back. */
public class PreviewTest extends AppTestBase {
    /**
     * Type numbers that both Constants.mCamera.getControlValue and
     * AdjustControlViewV2.getControlType take, so one constant selects the camera value and the
     * view on screen.
     */
    private static final int GAIN = 0, EXPOSURE = 1, GAMMA = 2, WB_R = 3, WB_B = 4, TEMPERATURE = 8;

    @Test
    public void livePreviewDrawsTheSkyWithStatus() {
        openPreview();
        Bitmap frame = nextFrame();
        // Colour frames of the full sensor: the red cloud at (420,360), the blue one at (880,610).
        int[] red = rgb(frame, 420, 360), blue = rgb(frame, 880, 610);
        // rgb averages a 9x9 block, and each cloud must lean towards its own colour by more than
        // 15 on the 0 to 255 scale.
        assertTrue("red cloud", red[0] > red[2] + 15);
        assertTrue("blue cloud", blue[2] > blue[0] + 15);
        // Accepts an optional minus sign, digits, exactly one decimal and the ℃ sign, so "-12.5℃"
        // passes and "20℃" fails.
        assertTrue(text(R.id.temp), text(R.id.temp).matches("-?\\d+\\.\\d℃"));
        assertEquals("1280X960", text(R.id.resolution));
        // A 1 s exposure shows the countdown bar; a short one hides it.
        View countdown = preview.findViewById(R.id.frame_progress_view);
        // Exposure is the control selected at start and the slider works in ms, so 1000 here
        // reaches the camera as 1000000 µs.
        slider().setValue(1000);
        assertEquals(1000000, control(EXPOSURE));
        assertTrue("countdown", Host.waitFor(() -> countdown.getVisibility() == View.VISIBLE, 15000));
        slider().setValue(10);
        assertTrue("no countdown", Host.waitFor(() -> countdown.getVisibility() == View.GONE, 15000));
        // Stopped, the view draws nothing; resumed, it draws again.
        previewController.pause().stop();
        Host.run(1000); // a frame being drawn is finished
        Bitmap last = frame();
        Host.run(1000);
        // Compares by identity: the same Bitmap object after another second means no new frame
        // replaced it.
        assertTrue("paused", last == frame());
        previewController.start().resume();
        // A fresh frame after resume proves that drawing restarted.
        nextFrame();
    }

    @Test
    public void slidersReachTheCameraAndAutoFollowsIt() {
        openPreview();
        // Baseline brightness at the starting exposure, which the 100 ms frame must beat
        // threefold.
        double dark = brightness(nextFrame());
        slider().setValue(100); // EXP is selected at start; the unit is ms
        assertEquals(100000, control(EXPOSURE));
        assertTrue("brighter", Host.waitFor(() -> brightness(frame()) > dark * 3, 15000));
        // Back to a short exposure so that the gain and auto checks below get frames quickly.
        slider().setValue(10);

        AdjustControlViewV2 gain = controlView(GAIN);
        gain.performClick();
        // Three steps up and one down must leave 2, so the gain starts at 0 and moves by 1 a tap.
        click(R.id.slide_add_btn);
        click(R.id.slide_add_btn);
        click(R.id.slide_add_btn);
        click(R.id.slide_minus_btn);
        assertEquals(2, control(GAIN));
        assertEquals("2", value(gain));

        gain.performClick(); // a second tap on the selected control turns auto on
        // getExtraBoolVal1 carries the auto flag; it flips on the second tap and back on the
        // third.
        assertTrue(Constants.mCamera.getControlValue(GAIN).getExtraBoolVal1());
        // Auto must move the gain off the 2 set by hand, and the view must show the camera's new
        // value.
        assertTrue("auto gain", Host.waitFor(() -> control(GAIN) != 2
                && value(gain).equals(String.valueOf(control(GAIN))), 15000));
        gain.performClick();
        assertFalse(Constants.mCamera.getControlValue(GAIN).getExtraBoolVal1());

        // The two white balances go to auto together.
        controlView(WB_B).performClick();
        controlView(WB_B).performClick();
        assertTrue(Constants.mCamera.getControlValue(WB_R).getExtraBoolVal1());
        assertTrue(Constants.mCamera.getControlValue(WB_B).getExtraBoolVal1());

        // The gamma lives in static ImageTool state, so the finally block resets it to 50 for the
        // tests after this one.
        try {
            controlView(GAMMA).performClick();
            click(R.id.slide_add_btn);
            // One step up from the default of 50.
            assertEquals(51, ImageTool.getGamma());
        } finally {
            ImageTool.setGamma(50);
        }
    }

    @Test
    public void exposureAutoOnAndOffKeepTheShownUnit() {
        openPreview();
        AdjustControlViewV2 exp = controlView(EXPOSURE);
        CameraSettingHelper.setExposureUnit(2); // seconds, as the settings popup sets it
        exp.notifyExpUnitChange();
        slider().setValue(2);
        Host.run(500); // the frame taken before is done: the next is 2 s away
        exp.performClick(); // the selected control: auto on
        // With the unit in seconds, 2 on the slider is 2 s, sent as 2000000 µs; auto on keeps that
        // value.
        assertEquals(2000000, control(EXPOSURE));
        exp.performClick(); // auto off sends the value shown
        assertEquals(2000000, control(EXPOSURE));

        CameraSettingHelper.setExposureUnit(1); // microseconds
        exp.notifyExpUnitChange();
        slider().setValue(500);
        exp.performClick();
        exp.performClick(); // auto on and at once off: the value shown is sent
        assertEquals("500μs", value(exp));
        // In the microsecond unit the value shown and the value sent are the same number.
        assertEquals(500, control(EXPOSURE));
    }

    @Test
    public void controlsHideAndShowAndPanelsSwitch() {
        openPreview();
        // The four areas that the fullscreen tap hides and the surface tap brings back.
        int[] panels = {R.id.left_control_layout, R.id.top_control_layout, R.id.right_control_container, R.id.setting_btn};
        click(R.id.fullscreen_content);
        assertTrue("hidden", Host.waitFor(() -> allVisible(panels, View.GONE), 10000));
        // A tap at the surface centre; 400,225 is also the centre that pinch uses.
        touch(MotionEvent.ACTION_DOWN, 400, 225);
        touch(MotionEvent.ACTION_UP, 400, 225);
        // Alpha 1 is required as well, so that a fade-in has finished and not merely started.
        assertTrue("shown", Host.waitFor(() -> allVisible(panels, View.VISIBLE)
                && preview.findViewById(R.id.left_control_layout).getAlpha() == 1f, 10000));

        // The switch toggles between the adjustment layout and the mode and resolution layout.
        click(R.id.switchLayoutBtn);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.tiaojie_layout).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.mode_resolution_layout).getVisibility());
        click(R.id.switchLayoutBtn);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tiaojie_layout).getVisibility());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.mode_resolution_layout).getVisibility());
    }

    @Test
    public void resolutionListPopupAndFullResolution() {
        openPreview();
        click(R.id.switchLayoutBtn);
        RecyclerView list = preview.findViewById(R.id.resolution_recylerview);
        // The list's items are laid out asynchronously, so wait until item 1 has a view holder.
        assertTrue(Host.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null, 10000));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Item 1 of the list is 1280x720; choosing it also switches back to the adjustment layout.
        assertResolution(1280, 720, 1, 0);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tiaojie_layout).getVisibility());

        click(R.id.resolution);
        // The resolution button shows a popup whose content is a ListView of "WxH" strings.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = (ListView) popup.getContentView();
        assertEquals("640X480", choices.getAdapter().getItem(3));
        // Clicks position 3 with id 3; no item view is needed for this call.
        choices.performItemClick(null, 3, 3);
        assertFalse(popup.isShowing());
        assertResolution(640, 480, 1, 0);

        // The full-resolution button restores the whole sensor at bin 1.
        click(R.id.fullBtn);
        assertResolution(1280, 960, 1, 0);
    }

    @Test
    public void resolutionIsSetBinnedAndInTheChosenFormat() {
        openPreview();
        // The setting values 1 and 1 give bin 2 and image type 2 in the ROI, and 1280x960 binned
        // by 2 is 640x480.
        CameraSettingHelper.setBin(1);
        CameraSettingHelper.setOriginFormat(1);
        click(R.id.fullBtn);
        assertResolution(640, 480, 2, 2);
        // The first frames after the restart may be drawn before the camera's first one.
        assertTrue("red cloud", Host.waitFor(() -> {
            // At bin 2 the red cloud's point (420,360) becomes (210,180).
            int[] red = rgb(frame(), 210, 180);
            return red[0] > red[2] + 15;
        }, 15000));
    }

    @Test
    public void zoomShowsTheRoiOverviewAndCropCutsTheVisibleArea() {
        openPreview();
        // The fingers spread from 200 px apart to 400 px apart, a scale of 400/200 = 2.
        pinch(100, 200); // twice the size, around the centre
        assertTrue("overview", Host.waitFor(() -> roiPopup() != null && roiPopup().isShowing(), 10000));
        pinch(200, 50); // smaller than fit: back to fit
        assertTrue("overview hidden", Host.waitFor(() -> !roiPopup().isShowing(), 10000));

        // 1.58 times the size, dragged 50 px right: the visible area starts at about (57,176) on
        // the sensor and is about 1080x607, which the crop's size rule (pixels / 512, rounded up,
        // even) makes 1080x602.
        pinch(100, 158);
        touch(MotionEvent.ACTION_DOWN, 400, 225);
        touch(MotionEvent.ACTION_MOVE, 450, 225);
        touch(MotionEvent.ACTION_UP, 450, 225);
        assertTrue(Host.waitFor(() -> roiPopup().isShowing(), 10000));
        // startXPos and startYPos are private fields of the overview view, giving the visible
        // area's sensor origin.
        int x = ReflectionHelpers.getField(roiPopup().getContentView(), "startXPos");
        int y = ReflectionHelpers.getField(roiPopup().getContentView(), "startYPos");
        assertEquals(57, x, 2);
        assertEquals(176, y, 2);

        click(R.id.roiCropBtn);
        assertResolution(1080, 602, 1, 0);
        // The crop must start the ROI where the overview said, within 3 pixels.
        ASIPosition start = (ASIPosition) Constants.mCamera.getStartPos().getObj();
        assertEquals(x, start.getX(), 3);
        assertEquals(y, start.getY(), 3);
        nextFrame();

        // 1.776 times from fit: the visible area is 960x540, and the size rule's first
        // candidate that passes is the second step's width, 16 smaller.
        click(R.id.fullBtn);
        assertResolution(1280, 960, 1, 0);
        // From 200 px to 355.2 px apart is 177.6/100 = 1.776 times.
        pinch(100, 177.6f);
        click(R.id.roiCropBtn);
        assertResolution(944, 540, 1, 0);
    }

    @Test
    public void aResolutionChangeAfterTheCameraIsUnpluggedKeepsTheScreen() {
        openPreview();
        // Saved so the label can be compared after the failed change.
        String resolution = text(R.id.resolution);
        unplugCamera();
        preview.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // A nonzero error code in the ROI format shows that the app now sees the camera as gone.
        assertTrue("unplugged", Host.waitFor(() -> Constants.mCamera.getROIFormat().getErrorCode().intVal != 0, 10000));
        click(R.id.fullBtn);
        // The change on a missing camera must leave the resolution label as it was.
        assertEquals(resolution, text(R.id.resolution));
    }

    @Test
    public void histogramIsShownAndFilled() {
        openPreview();
        CameraGLSurfaceViewPlus surface = preview.findViewById(R.id.surfaceview);
        DataManager data = surface.dataManager;
        // The same array is checked later, so the test relies on it being filled in place.
        byte[] hist = data.getHistData();
        click(R.id.histBtn);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.histSurfaceView).getVisibility());
        assertTrue(data.show_hist_flag);
        // The 256x256 RGBA image: a translucent background with opaque curves.
        assertTrue("histogram", Host.waitFor(() -> hist[3] != 0 && opaquePixels(hist) > 256, 10000));
        click(R.id.histBtn);
        assertEquals(View.GONE, preview.findViewById(R.id.histSurfaceView).getVisibility());
        assertFalse(data.show_hist_flag);
    }

    @Test
    public void histogramThreadsEndWithTheirViews() throws InterruptedException {
        openPreview();
        // No data manager yet: the threads only poll.
        HistSurfaceViewPlus plus = new HistSurfaceViewPlus(preview);
        ViewGroup root = preview.findViewById(android.R.id.content);
        // Attaching the view to the window starts its render thread.
        Thread plusThread = startedBy(() -> root.addView(plus));
        HistSurfaceView view = new HistSurfaceView(preview);
        // This view starts its thread from surfaceCreated, which is called directly here.
        Thread viewThread = startedBy(() -> view.surfaceCreated(view.getHolder()));
        Thread.sleep(5000); // the polling loops get compiled
        // Detaching one view and destroying the other's surface must each end that view's thread
        // within the joins below.
        root.removeView(plus);
        view.surfaceDestroyed(view.getHolder());
        plusThread.join(1000);
        viewThread.join(1000);
        assertFalse("detached", plusThread.isAlive());
        assertFalse("destroyed", viewThread.isAlive());
    }

    @Test
    public void longExposureModeDrawsSnapsOneByOne() {
        openPreview();
        CameraGLSurfaceViewPlus surface = preview.findViewById(R.id.surfaceview);
        CameraSettingHelper.setOriginFormat(1); // RAW16 snaps
        click(R.id.fullBtn);
        // Original format 1 at bin 1 gives image type 2, the RAW16 type the long-exposure snaps
        // use.
        assertResolution(1280, 960, 1, 2);
        buttonWithText("Long").performClick();
        // Long-exposure mode stops the video stream and draws single snaps instead.
        assertTrue("video stopped", Host.waitFor(() -> !surface.isPreviewing, 10000));
        // The first new frame may still come from before the switch, so the second one is sampled.
        nextFrame();
        int[] red = rgb(nextFrame(), 420, 360);
        assertTrue("red cloud", red[0] > red[2] + 15);
        // Back ends the loop before the camera closes.
        preview.onBackPressed();
        assertTrue("finished", Host.waitFor(preview::isFinishing, 10000));
        // snapThread is private; it must be dead once the screen finishes.
        assertFalse("snaps", ((Thread) ReflectionHelpers.getField(preview, "snapThread")).isAlive());
    }

    @Test
    public void turningTheDeviceRotatesTheControls() {
        openPreview();
        // The listener is created asynchronously after the screen opens.
        assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(preview, "mAlbumOrientationEventListener") != null, 10000));
        Object listener = ReflectionHelpers.getField(preview, "mAlbumOrientationEventListener");
        // getRotation returns 0 to 3, so multiplying by 90 gives the display's rotation in
        // degrees.
        int display = preview.getWindowManager().getDefaultDisplay().getRotation() * 90;
        View top = preview.findViewById(R.id.top_control_layout);
        // A device angle 90° past the display's rotation counts as vertical: the top controls turn
        // -90° and MP4 orientation becomes vertical.
        ReflectionHelpers.callInstanceMethod(listener, "onOrientationChanged",
                ReflectionHelpers.ClassParameter.from(int.class, (display + 90) % 360));
        assertEquals(MP4Writer4.ORIENTATION_VERTICAL, Constants.mp4Orientation);
        assertTrue("vertical", Host.waitFor(() -> top.getRotation() == -90f, 10000));
        // Back at the display's own angle, the orientation and the rotation return to horizontal.
        ReflectionHelpers.callInstanceMethod(listener, "onOrientationChanged",
                ReflectionHelpers.ClassParameter.from(int.class, display));
        assertEquals(MP4Writer4.ORIENTATION_HORIZONTAL, Constants.mp4Orientation);
        assertTrue("horizontal", Host.waitFor(() -> top.getRotation() == 0f, 10000));
    }

    @Test
    public void theTestScreenTurnsItsBarWithTheDeviceUntilItCloses() {
        // The screen reads an accelerometer, which Robolectric only offers once it is added to the
        // shadow SensorManager.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<TestActivity2> screen = Robolectric.buildActivity(TestActivity2.class).setup();
        // Set horizontal first so that the change to vertical can be seen.
        Constants.mp4Orientation = MP4Writer4.ORIENTATION_HORIZONTAL;
        // Gravity that puts the device a quarter turn past the display's rotation.
        double angle = Math.toRadians(-90 * screen.get().getWindowManager().getDefaultDisplay().getRotation());
        // With display rotation 0 the angle is 0 and gravity is (-9.8, 0, 0), along the negative x
        // axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{(float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0}).build());
        assertEquals(MP4Writer4.ORIENTATION_VERTICAL, Constants.mp4Orientation);
        View top = screen.get().findViewById(R.id.top_control_layout);
        assertTrue("vertical", Host.waitFor(() -> top.getRotation() == -90f, 10000));
        screen.pause().stop().destroy();
        // Destroying the screen must unregister its sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Restores the static orientation for the tests after this one.
        Constants.mp4Orientation = MP4Writer4.ORIENTATION_HORIZONTAL;
    }

    @Test
    public void backStopsThePreviewAndClosesTheCamera() {
        openPreview();
        CameraGLSurfaceViewPlus surface = preview.findViewById(R.id.surfaceview);
        preview.onBackPressed();
        assertTrue("finished", Host.waitFor(preview::isFinishing, 10000));
        assertFalse(surface.isPreviewing);
        // Once the camera is closed, reading its temperature control returns error code 4.
        assertEquals(4, Constants.mCamera.getControlValue(TEMPERATURE).getErrorCode().intVal);
    }

    // ---- helpers ----

    private void assertResolution(int width, int height, int bin, int type) {
        // Waits for the label first, then checks the ROI, Constants.realWidth/realHeight and the
        // drawn frame's size, which must all agree.
        String wxh = width + "X" + height;
        assertTrue(wxh, Host.waitFor(() -> text(R.id.resolution).equals(wxh), 10000));
        ASIROIFormat roi = roi();
        assertEquals(wxh, roi.getImgWidth() + "X" + roi.getImgHeight());
        assertEquals(bin, roi.getiBin());
        assertEquals(type, roi.getImgType());
        assertEquals(wxh, Constants.realWidth + "X" + Constants.realHeight);
        assertTrue("frame " + wxh, Host.waitFor(() -> frame() != null && frame().getWidth() == width
                && frame().getHeight() == height, 15000));
    }

    /** Waits for a frame drawn after this call. */
    private Bitmap nextFrame() {
        // Compared by identity, so a frame counts as new only when a different Bitmap object is
        // returned.
        Bitmap old = frame();
        assertTrue("new frame", Host.waitFor(() -> frame() != null && frame() != old, 15000));
        return frame();
    }

    /**
     * Mean R, G, B of the drawn frame around pixel (x, y) of the camera's image, from the frame's
     * bytes in the order the app writes them (R, G, B, A), whatever order the host's Bitmap reads.
     */
    private static int[] rgb(Bitmap b, int x, int y) {
        ByteBuffer bytes = ByteBuffer.allocate(b.getByteCount());
        b.copyPixelsToBuffer(bytes);
        // The image fills the display area, centred on the screen, in surface coordinates.
        float sx = (float) Constants.scaleWidth / Constants.screenWidth, sy = (float) Constants.scaleHeight / Constants.screenHeight;
        // Example: a screen 800 wide, a display area 600 wide, realWidth 1280, x 420 and sx 1 give
        // (100 + 196.875) * 1, so cx is 296.
        int cx = (int) (((Constants.screenWidth - Constants.displayWidth) / 2 + x * Constants.displayWidth / (float) Constants.realWidth) * sx);
        int cy = (int) (((Constants.screenHeight - Constants.displayHeight) / 2 + y * Constants.displayHeight / (float) Constants.realHeight) * sy);
        int[] sum = new int[3];
        // The 9x9 window reads 4 pixels on each side, so the point must lie at least 4 pixels
        // inside the frame.
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                // Four bytes per pixel, rows of b.getWidth() pixels, with no row padding assumed.
                int i = ((cy + dy) * b.getWidth() + cx + dx) * 4;
                for (int c = 0; c < 3; c++) {
                    sum[c] += bytes.get(i + c) & 0xFF;
                }
            }
        }
        // Divides by 81, the number of pixels in the 9x9 window; integer division drops the
        // fraction.
        return new int[]{sum[0] / 81, sum[1] / 81, sum[2] / 81};
    }

    /**
     * Samples every 8th pixel in both directions and returns the mean R+G+B for each sample, from
     * 0 to 765.
     */
    private static double brightness(Bitmap b) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y += 8) {
            for (int x = 0; x < b.getWidth(); x += 8) {
                int c = b.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
            }
        }
        // Exact only when both sizes are multiples of 8; an 800x448 frame has 100 x 56 = 5600
        // samples.
        return sum / ((b.getWidth() / 8.0) * (b.getHeight() / 8.0));
    }

    private static int opaquePixels(byte[] rgba) {
        int n = 0;
        // Alpha is every fourth byte from index 3, and the signed byte -1 is 0xFF, fully opaque.
        for (int i = 3; i < rgba.length; i += 4) {
            n += rgba[i] == -1 ? 1 : 0;
        }
        return n;
    }

    /** The render thread that action starts. */
    private static Thread startedBy(Runnable action) {
        // A snapshot of the live threads; any RenderThread missing from it must have been started
        // by action.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The thread must already be running when action returns; one started later gives the
            // AssertionError.
            if (!before.contains(t) && t.getClass().getName().endsWith("RenderThread")) {
                return t;
            }
        }
        throw new AssertionError("no render thread");
    }

    private VerticalSlideView slider() {
        return preview.findViewById(R.id.horizon_slideview);
    }

    private AdjustControlViewV2 controlView(int type) {
        // Every child of ctrl_ll is cast to AdjustControlViewV2, so any other child type would
        // throw.
        ViewGroup controls = preview.findViewById(R.id.ctrl_ll);
        for (int i = 0; i < controls.getChildCount(); i++) {
            AdjustControlViewV2 view = (AdjustControlViewV2) controls.getChildAt(i);
            if (view.getControlType() == type) {
                return view;
            }
        }
        throw new AssertionError("no control " + type);
    }

    private static String value(AdjustControlViewV2 view) {
        return ((TextView) view.findViewById(R.id.val)).getText().toString();
    }

    private void click(int id) {
        preview.findViewById(id).performClick();
    }

    private Button buttonWithText(String label) {
        ViewGroup left = preview.findViewById(R.id.left_control_layout);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        left.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match under the left controls; no match throws
        // IndexOutOfBoundsException.
        return (Button) found.get(0);
    }

    private boolean allVisible(int[] ids, int visibility) {
        for (int id : ids) {
            if (preview.findViewById(id).getVisibility() != visibility) {
                return false;
            }
        }
        return true;
    }

    private PopupWindow roiPopup() {
        return ReflectionHelpers.getField(preview, "roiViewPopupWindow");
    }

    /** Two fingers on the surface's middle row, spread from ±from to ±to around its centre. */
    private void pinch(float from, float to) {
        // Pointer index 1 shifted into the action bits, so the pointer down and up events refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down, the second joins, both move, then they lift in reverse
        // order; the scale is to/from.
        touch(MotionEvent.ACTION_DOWN, 400 - from, 225);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 400 - from, 225, 400 + from, 225);
        touch(MotionEvent.ACTION_MOVE, 400 - to, 225, 400 + to, 225);
        touch(MotionEvent.ACTION_POINTER_UP | second, 400 - to, 225, 400 + to, 225);
        touch(MotionEvent.ACTION_UP, 400 - to, 225);
    }

    private void touch(int action, float... xy) {
        // xy holds x,y pairs, and each pair becomes a finger with pointer id 0, 1, and so on.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; precision 1 and the touchscreen source make it a
        // plain finger event.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        preview.findViewById(R.id.surfaceview).dispatchTouchEvent(event);
        event.recycle();
        // Lets the main thread handle the event and run what it posts before the next event.
        Host.run(40);
    }
}
