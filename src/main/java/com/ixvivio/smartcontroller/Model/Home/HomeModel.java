/*
 * Builds the list of connected camera names on a background thread and hands it to the caller's
 * callback. On Lollipop and later the names come from ASIUSBManager's list. On older versions each
 * connected camera index is queried for its property, and only successful lookups are added. A
 * lock flag makes an overlapping request return without scanning or calling back while a scan is
 * running.
 */
package com.ixvivio.smartcontroller.Model.Home;

import android.os.Build;

import com.norsarex.ASICameraProperty;
import com.norsarex.ASIConstants.ASI_ERROR_CODE;
import com.norsarex.ASIReturnType;
import com.norsarex.ASIUSBManager;
import com.norsarex.ZwoCamera;

import java.util.ArrayList;

public class HomeModel implements IHomeModel {
    /**
     * True while a scan runs; it is cleared only after the callback has returned.
     */
    private boolean lock;
    @Override
    public void getCameraListData(final ICallback callback) {
        if (!lock) {
            lock = true;
            final ArrayList<String> arrayList = new ArrayList<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int numOfCameras = ZwoCamera.getNumOfConnectedCameras();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ArrayList<String> usbCameraDeviceNameList = ASIUSBManager.getCameraNameList();
                        for (String name : usbCameraDeviceNameList) {
                            arrayList.add(name);
                        }
                    } else {
                        for (int i = 0; i < numOfCameras; i++) {
                            ASIReturnType asiReturnType = ZwoCamera.getCameraProperty(i);
                            if (asiReturnType.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                                ASICameraProperty cameraProperty = (ASICameraProperty) asiReturnType.getObj();
                                String displayText = String.format("%s", cameraProperty.getName());
                                arrayList.add(displayText);
                            }
                        }
                    }
                    // The callback runs on the worker thread rather than the UI thread, and an
                    // empty list is still reported as success.
                    callback.onGetCameraListSuccess(arrayList);
                    lock = false;
                }

            }).start();
        }
    }
}
