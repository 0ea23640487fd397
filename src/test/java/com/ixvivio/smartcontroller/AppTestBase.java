package com.ixvivio.smartcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvivio.host.Host;
import com.ixvivio.host.ShadowDisplaySurface;
import com.ixvivio.smartcontroller.Activity.HomeActivity;
import com.ixvivio.smartcontroller.Activity.PreviewActivity;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.MessageEvent;
import com.ixvivio.smartcontroller.Entity.PreferenceHelper;
import com.norsarex.ASIROIFormat;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs the app as the start does: Robolectric hosts it with the simulated devices
 * plugged in (all tests share this configuration, so they share one sandbox and one load of the
 * native libraries). openPreview goes from the launcher to a running preview; the preview is
 * closed with its back button after each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected ActivityController<HomeActivity> homeController;
    protected ActivityController<PreviewActivity> previewController;
    protected PreviewActivity preview;

    /**
     * The app keeps one PreferenceHelper and one EventBus for the process: each test starts with
     * new settings and a new bus (a delivery a test left queued on the main looper, which the next
     * test starts empty, would keep the old bus from ever delivering again).
     */
    @Before
    public void newSettingsAndBus() {
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Constants.lastFilePath = null;
    }

    /** Starts the launcher and waits until it has listed the cameras. */
    protected HomeActivity startHome(boolean camera, boolean wheel) {
        Host.plugIn(camera, wheel);
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        Spinner spinner = home.findViewById(R.id.camera_spinner);
        assertTrue("camera list", Host.waitFor(() -> spinner.getAdapter() != null, 10000));
        return home;
    }

    /** Opens the first camera from the launcher and waits until the preview shows frames. */
    protected PreviewActivity openPreview() {
        HomeActivity home = startHome(true, true);
        home.findViewById(R.id.open_camera_btn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("preview started", intent);
        previewController = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        preview = previewController.get();
        awaitFrames();
        return preview;
    }

    /** Waits until the status shows a frame rate. */
    protected void awaitFrames() {
        assertTrue("frames", Host.waitFor(() -> text(R.id.fps).matches("[1-9][0-9.]*f/s"), 15000));
    }

    protected String text(int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    /** The frame the preview's surface shows now. */
    protected Bitmap frame() {
        return ((ShadowDisplaySurface) Shadow.extract(preview.findViewById(R.id.surfaceview))).getShownFrame();
    }

    protected static long control(int type) {
        return Constants.mCamera.getControlValue(type).getExtraLongVal1();
    }

    protected static ASIROIFormat roi() {
        return (ASIROIFormat) Constants.mCamera.getROIFormat().getObj();
    }

    /** RAW16 takes effect with the resolution it re-applies (event 15). */
    protected static void switchToRaw16() {
        CameraSettingHelper.setOriginFormat(1);
        EventBus.getDefault().post(new MessageEvent(null, 15, null));
        assertEquals("RAW16", 2, roi().getImgType());
    }

    /** Takes the simulated camera out of the host's USB device list. */
    protected static void unplugCamera() {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getProductId() == Host.CAMERA_PRODUCT_ID) {
                shadowOf(usbManager).removeUsbDevice(device);
            }
        }
    }

    protected static PopupWindow latestPopup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Sets a number wheel of the limits popup to a row, as a scroll that stops there does. */
    protected static void scrollWheel(View popup, int id, int row) {
        ListView wheel = popup.findViewById(id);
        wheel.setSelection(row);
        assertTrue("wheel at " + row, Host.waitFor(() -> wheel.getFirstVisiblePosition() == row, 5000));
    }

    /** Waits for a "saved" toast (one with its Open button) other than the previous one. */
    protected static PopupWindow awaitSavedToast(PopupWindow previous) {
        PopupWindow[] toast = new PopupWindow[1];
        assertTrue("saved toast", Host.waitFor(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View action = p == null ? null : p.getContentView().findViewById(R.id.action);
            toast[0] = p;
            return p != previous && action != null && action.getVisibility() == View.VISIBLE;
        }, 30000));
        return toast[0];
    }

    /** The toast's Open shows the file through ACTION_VIEW with its MIME type. */
    protected void openFromToast(PopupWindow toast, String msg, String path, String type) {
        assertEquals(msg, ((TextView) toast.getContentView().findViewById(R.id.msg)).getText().toString());
        toast.getContentView().findViewById(R.id.action).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertNotNull("file opened", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals(path, intent.getData().getPath());
    }

    /** The settings file, written just after the last file is announced. */
    protected static String settingsText(String path) throws Exception {
        assertTrue(path, Host.waitFor(() -> new File(path).length() > 0, 10000));
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }

    @After
    public void closePreview() {
        if (preview != null && !preview.isFinishing()) {
            preview.onBackPressed();
            Host.waitFor(preview::isFinishing, 10000);
        }
        if (previewController != null) {
            previewController.pause().stop().destroy();
        }
        if (homeController != null) {
            homeController.pause().stop().destroy();
        }
    }
}
