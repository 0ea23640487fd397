/*
 * Checks the filter wheel popup and ST4 guiding in the preview against the simulated wheel and the
 * simulated camera's frames. The app works on its own threads and on the main looper, so the tests
 * move time forward with Host.waitFor and Host.run. The wheel test compares the popup's grid with
 * SimulatedFilterWheel's position. The permission test withholds USB permission, then grants it by
 * broadcast. The guiding test holds a direction button and measures how far the central star
 * moves, using centreStarY.
 */
package com.ixvivio.smartcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ixvivio.efw.EFW;
import com.ixvivio.host.Host;
import com.ixvivio.host.SimulatedFilterWheel;
import com.ixvivio.smartcontroller.Activity.HomeActivity;
import com.ixvivio.smartcontroller.Activity.PreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filter wheel popup (conTrolEFW) and ST4 guiding (showST4).
 */
public class WheelAndGuideTest extends AppTestBase {

    @Test
    public void theWheelsSlotsShowAndATapTurnsTheWheel() {
        openPreview();
        EFW efw = ReflectionHelpers.getField(preview, "efw");
        assertTrue(efw.isOpened());

        preview.findViewById(R.id.efwControlBtn).performClick();
        // The popup is shown asynchronously, so the test polls until wheelGrid finds it.
        assertTrue(Host.waitFor(() -> wheelGrid() != null, 10000));
        GridView grid = wheelGrid();
        // 8 is the slot count that SimulatedFilterWheel reports. The current slot, 0, is drawn
        // opaque and the others at 0.4.
        assertEquals(8, grid.getCount());
        assertEquals(1f, grid.getAdapter().getView(0, null, grid).getAlpha(), 0);
        assertEquals(0.4f, grid.getAdapter().getView(3, null, grid).getAlpha(), 0);

        // The grid marks the tapped slot at once, but the simulated wheel needs 100 ms per slot,
        // so slot 3 is reached after about 300 ms of real time.
        grid.performItemClick(null, 3, 3);
        assertEquals(1f, grid.getAdapter().getView(3, null, grid).getAlpha(), 0);
        assertTrue(Host.waitFor(() -> SimulatedFilterWheel.get().getPosition() == 3, 10000));
        assertEquals(3, efw.getPosition());
    }

    private static GridView wheelGrid() {
        // The popup is not kept in a field the test can read, so the latest popup the application
        // showed is taken. The method returns null while that popup is missing or hidden, which
        // lets waitFor poll it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null || !popup.isShowing() ? null : popup.getContentView().findViewById(R.id.efw_grid);
    }

    @Test
    public void aWheelWithoutPermissionOpensWhenItIsGranted() {
        HomeActivity home = startHome(true, true);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice wheel = null;
        // The wheel is found by product id among the plugged-in devices.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getProductId() == Host.WHEEL_PRODUCT_ID) {
                wheel = device;
            }
        }
        // Permission is revoked before the camera is opened, so the preview's EFW cannot open the
        // wheel.
        shadowOf(usbManager).revokePermission(wheel, home.getPackageName());
        home.findViewById(R.id.open_camera_btn).performClick();
        // Robolectric does not start the activity itself, so the preview is built from the
        // captured intent.
        previewController = Robolectric.buildActivity(PreviewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        preview = previewController.get();
        EFW efw = ReflectionHelpers.getField(preview, "efw");
        assertFalse(efw.isOpened());

        usbManager.grantPermission(wheel);
        // This copies the system's reply to a permission request, which the preview handles by
        // opening the wheel.
        preview.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, wheel)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(Host.waitFor(efw::isOpened, 10000));
    }

    @Test
    public void holdingAGuideButtonMovesTheMountThatWay() {
        openPreview();
        // showST4 toggles the popup: this call shows it, and the call at 254 hides it.
        preview.showST4(null);
        PopupWindow st4 = ReflectionHelpers.getField(preview, "st4PopupWindow");
        assertTrue(st4.isShowing());
        View north = st4.getContentView().findViewById(R.id.st4_north);

        float before = centreStarY();
        touch(north, MotionEvent.ACTION_DOWN);
        // A 2 s hold at 5 pixels a second is about 10 pixels. The check below asks for more than
        // 4.
        Host.run(2000);
        touch(north, MotionEvent.ACTION_UP);
        // Gives a frame taken after the release time to reach the display.
        Host.run(500);
        float after = centreStarY();
        // North moves the picture up, at 5 sensor pixels a second.
        assertTrue(before + " -> " + after, after < before - 4);
        Host.run(1000);
        // A further second moves the star less than 1.5 rows, which shows that releasing the
        // button stops the move.
        assertEquals(after, centreStarY(), 1.5f);

        preview.showST4(null);
        assertFalse(st4.isShowing());
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Only the action matters to the button, so the coordinates are 0, 0 and the down and
        // event times are the same.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** The mean row of the saturated pixels of the bright star near the frame's centre. */
    private float centreStarY() {
        Bitmap frame = frame();
        int cx = frame.getWidth() / 2, cy = frame.getHeight() / 2;
        float sum = 0;
        int count = 0;
        // The window is 80 by 80 around the centre, so the frame must be at least that large or
        // getPixel throws.
        for (int y = cy - 40; y < cy + 40; y++) {
            for (int x = cx - 40; x < cx + 40; x++) {
                // The low byte of the ARGB pixel is its blue channel. Above 240 counts as
                // saturated.
                if ((frame.getPixel(x, y) & 0xFF) > 240) {
                    sum += y;
                    count++;
                }
            }
        }
        // Fails the test when no pixel is found, instead of returning 0 divided by 0.
        assertTrue("star found", count > 0);
        return sum / count;
    }
}
