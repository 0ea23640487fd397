/*
 * Gets camera names from an IHomeModel and, once one is picked, opens that camera through the
 * native ZwoCamera calls. It stores the opened camera in static Constants fields before asking the
 * view to move on. getCameraList hands both model callbacks to a main-looper Handler, while
 * openCamera runs on the caller's thread and calls the view directly. A failure at any stage
 * becomes a showErrorMsg call, not an exception.
 */
package com.ixvivio.smartcontroller.Presenter.Home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.norsarex.ASICameraProperty;
import com.norsarex.ASIConstants.ASI_ERROR_CODE;
import com.norsarex.ASIReturnType;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Model.Home.HomeModel;
import com.ixvivio.smartcontroller.Model.Home.IHomeModel;
import com.ixvivio.smartcontroller.View.Home.IHomeView;

import java.util.ArrayList;

/**
 * Lists the connected cameras through HomeModel and opens the chosen one for the preview.
 */
public class HomePresenter {
    private IHomeView homeView;
    private Context context;
    private IHomeModel homeModel = new HomeModel();
    /**
     * Tied to the main looper when the presenter is built, so posts reach the UI thread whichever
     * thread created the presenter.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public HomePresenter(IHomeView homeView, Context context) {
        this.homeView = homeView;
        this.context = context;
    }

    /**
     * HomeModel answers on its worker thread, so the view is updated on the main thread.
     */
    public void getCameraList() {
        homeModel.getCameraListData(new IHomeModel.ICallback() {
            @Override
            public void onGetCameraListSuccess(final ArrayList<String> list) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is replaced even for an empty list, so the spinner drops any
                        // earlier entries before the error is shown.
                        homeView.setCameraSpinnerAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, list));
                        if (list.isEmpty()) {
                            homeView.showErrorMsg("No camera found");
                        }
                    }
                });
            }

            @Override
            public void onGetCameraListFailed(final String msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The model's message is shown unchanged.
                        homeView.showErrorMsg(msg);
                    }
                });
            }
        });
    }

    /**
     * Reads the camera's properties, opens and inits it, and keeps it in Constants for the
     * preview.
     */
    public void openCamera(int camId) {
        // The property is read before anything is opened, so an id with no camera ends here
        // without a ZwoCamera being created.
        ASIReturnType propertyReturn = ZwoCamera.getCameraProperty(camId);
        if (propertyReturn.getErrorCode().intVal != ASI_ERROR_CODE.ASI_SUCCESS) {
            homeView.showErrorMsg("Camera " + camId + " not found");
            return;
        }
        ASICameraProperty property = (ASICameraProperty) propertyReturn.getObj();
        ZwoCamera camera = new ZwoCamera(camId);
        // Init runs only if open succeeded, so ret ends up holding the code of whichever step
        // failed, and that code goes into the message.
        int ret = camera.openCamera().intVal;
        if (ret == ASI_ERROR_CODE.ASI_SUCCESS) {
            ret = camera.initCamera().intVal;
        }
        if (ret != ASI_ERROR_CODE.ASI_SUCCESS) {
            homeView.showErrorMsg("Failed to open " + property.getName() + " (error " + ret + ")");
            return;
        }
        // The three fields are set together and only after open and init both succeeded.
        Constants.property = property;
        Constants.camName = property.getName();
        Constants.mCamera = camera;
        // Called last, once Constants holds the camera the next screen will use.
        homeView.toPreviewAcitivity();
    }
}
