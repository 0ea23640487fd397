/*
 * Starts the launcher against the simulated host and checks the camera spinner, the intent that
 * opens the preview, and the toasts when no camera is found or opening fails. startHome's two
 * flags are a camera and a filter wheel, as the test names show. A test that opens a camera closes
 * Constants.mCamera at its end, because the open camera stays in static Constants.
 */
package com.ixvivio.smartcontroller;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Parcel;
import android.widget.Spinner;

import com.ixvivio.host.Host;
import com.ixvivio.smartcontroller.Activity.HomeActivity;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.norsarex.ASICameraProperty;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: listing the cameras, opening one for the preview, and its error messages.
 */
public class HomeTest extends AppTestBase {

    private static Spinner cameras(HomeActivity home) {
        return home.findViewById(R.id.camera_spinner);
    }

    @Test
    public void listsTheCameraAndOpensItWithTheFilterWheel() {
        HomeActivity home = startHome(true, true);
        assertEquals(1, cameras(home).getCount());
        assertEquals("Simulated Cooled Camera", cameras(home).getItemAtPosition(0));

        home.findViewById(R.id.open_camera_btn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The -2 defaults keep a missing extra from passing as 0 or as the -1 used for no wheel.
        assertEquals(0, intent.getIntExtra("selectCamID", -2));
        assertEquals(0, intent.getIntExtra("selectEFWID", -2));
        assertEquals("Simulated Cooled Camera", Constants.camName);
        assertEquals(Constants.camName, Constants.property.getName());
        assertEquals(1280, Constants.property.getMaxWidth());
        // The camera is open and inited: its controls answer.
        assertEquals(0, Constants.mCamera.getControlValue(1).getErrorCode().intVal);
        // Closed here, or the open camera would carry into the next test through static Constants.
        Constants.mCamera.closeCamera();
    }

    @Test
    public void theCamerasPropertiesComeBackWholeFromAParcel() {
        HomeActivity home = startHome(true, false);
        home.findViewById(R.id.open_camera_btn).performClick();
        Parcel parcel = Parcel.obtain();
        Constants.property.writeToParcel(parcel, 0);
        // Rewound to 0 after writing, or createFromParcel would start reading at the end of the
        // data.
        parcel.setDataPosition(0);
        ASICameraProperty copy = ASICameraProperty.CREATOR.createFromParcel(parcel);
        assertEquals(Constants.property.getName(), copy.getName());
        // A zero delta: the float must come back exactly.
        assertEquals(0.25f, copy.getElecPerADU(), 0);
        Constants.mCamera.closeCamera();
    }

    @Test
    public void withoutAWheelThePreviewGetsNoFilterWheel() {
        HomeActivity home = startHome(true, false);
        home.findViewById(R.id.open_camera_btn).performClick();
        // -1 stands for no wheel, against 0 for the first wheel when one is plugged.
        assertEquals(-1, shadowOf(home).getNextStartedActivity().getIntExtra("selectEFWID", -2));
        Constants.mCamera.closeCamera();
    }

    @Test
    public void saysSoWhenNoCameraIsPlugged() {
        HomeActivity home = startHome(false, false);
        assertEquals(0, cameras(home).getCount());
        assertEquals("No camera found", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.open_camera_btn).performClick();
        // With an empty spinner the open button starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void saysSoWhenTheCameraCannotBeOpened() {
        HomeActivity home = startHome(true, false);
        // Unplugged after the spinner was filled, so the entry is still listed but opening it
        // fails.
        unplugCamera();
        home.findViewById(R.id.open_camera_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void listsAgainWhenAUsbDeviceComes() {
        HomeActivity home = startHome(false, false);
        Host.plugIn(true, false);
        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Waited on rather than checked at once, as the relisting need not be done when
        // sendBroadcast returns.
        assertTrue(Host.waitFor(() -> cameras(home).getCount() == 1, 10000));
    }
}
