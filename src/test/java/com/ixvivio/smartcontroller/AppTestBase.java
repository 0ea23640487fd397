package com.ixvivio.smartcontroller;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvivio.host.Host;
import com.ixvivio.smartcontroller.Activity.HomeActivity;
import com.ixvivio.smartcontroller.Activity.PreviewActivity;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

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
        assertTrue("frames", Host.waitFor(() -> text(R.id.fps).matches("[1-9][0-9.]*f/s"), 15000));
        return preview;
    }

    protected String text(int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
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
