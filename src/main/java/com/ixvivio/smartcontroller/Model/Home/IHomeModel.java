/*
 * Contract for fetching camera names asynchronously, with the result reported through ICallback as
 * either a name list or a failure message.
 */
package com.ixvivio.smartcontroller.Model.Home;

import java.util.ArrayList;

public interface IHomeModel {
    interface ICallback {
        void onGetCameraListSuccess(ArrayList<String> list);
        void onGetCameraListFailed(String msg);
    }

    void getCameraListData(ICallback callback);
}
