/*
 * Connects the launcher screen to HomePresenter, which gets this activity as its IHomeView. The
 * presenter fills the camera spinner, shows errors and starts the preview through the view methods
 * at the bottom. The list is requested again on every resume and on each rescan event that arrives
 * between onStart and onStop.
 */
package com.ixvivio.smartcontroller.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.norsarex.ASIUSBManager;
import com.ixvivio.efw.EFW;
import com.ixvivio.smartcontroller.Entity.MessageEvent;
import com.ixvivio.smartcontroller.Presenter.Home.HomePresenter;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.View.Home.IHomeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launcher: lists the connected cameras and opens the chosen one in PreviewActivity, with the
 * first filter wheel found, if any. The list is read again when a USB device comes or goes and
 * when the preview closes.
 */
public class HomeActivity extends AppCompatActivity implements IHomeView {
    private Spinner cameraSpinner;
    private HomePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // This runs before the presenter is built, so the USB manager already has the application
        // context when the presenter is created.
        ASIUSBManager.initContext(getApplicationContext());
        presenter = new HomePresenter(this, this);
        cameraSpinner = (Spinner) findViewById(R.id.camera_spinner);
        findViewById(R.id.open_camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A spinner with no adapter or no items reports -1 here, so nothing is opened and
                // a toast is shown instead.
                if (cameraSpinner.getSelectedItemPosition() < 0) {
                    showErrorMsg("No camera found");
                } else {
                    presenter.openCamera(cameraSpinner.getSelectedItemPosition());
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop. A rescan posted while the screen is
        // hidden is not delivered, but onResume reads the list again anyway.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including closing the preview.
        presenter.getCameraList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery runs the refresh on the UI thread, whichever thread posted the event, so the
     * spinner can be changed safely from the handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.eventType == MessageEvent.NEED_RESCAN_EVENT) {
            presenter.getCameraList();
        }
    }

    @Override
    public void setCameraSpinnerAdapter(SpinnerAdapter adapter) {
        cameraSpinner.setAdapter(adapter);
    }

    @Override
    public void showErrorMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void toPreviewAcitivity() {
        // Index 0 picks the first wheel that EFW.getNum counts. -1 is passed when it counts none.
        int efwId = EFW.getNum(this) > 0 ? 0 : -1;
        PreviewActivity.startAction(this, cameraSpinner.getSelectedItemPosition(), efwId);
    }
}
