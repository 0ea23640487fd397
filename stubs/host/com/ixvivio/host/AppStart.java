// The app's start on this machine, where Robolectric is its host: the simulated camera and
// filter wheel are plugged in, the launcher lists the cameras and opens the first one, the
// preview runs for a few seconds, and a picture of each screen is saved in target/screens.
// Run it with the README's start command (it is not one of the tests).
package com.ixvivio.host;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvivio.smartcontroller.Activity.HomeActivity;
import com.ixvivio.smartcontroller.Activity.PreviewActivity;
import com.ixvivio.smartcontroller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.plugIn(true, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Spinner cameras = home.findViewById(R.id.camera_spinner);
        Host.waitFor(() -> cameras.getAdapter() != null, 10000);
        System.out.println("Cameras:");
        for (int i = 0; i < cameras.getCount(); i++) {
            System.out.println("  " + i + ": " + cameras.getItemAtPosition(i));
        }
        System.out.println("Saved " + Host.saveScreen(home, "1-home"));

        home.findViewById(R.id.open_camera_btn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent == null) {
            System.out.println("No camera opened");
            return;
        }
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity preview = controller.get();
        Host.run(5000);
        System.out.println("Preview: " + text(preview, R.id.resolution) + ", " + text(preview, R.id.fps)
                + ", " + text(preview, R.id.temp));
        System.out.println("Saved " + Host.saveScreen(preview, "2-preview"));
        preview.onBackPressed();
        Host.waitFor(preview::isFinishing, 10000);
        controller.pause().stop().destroy();
        System.out.println("Screens are in " + Host.SCREENS.getAbsolutePath());
    }

    private static String text(PreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
