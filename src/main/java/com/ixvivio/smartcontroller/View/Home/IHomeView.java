/*
 * Declares the three calls a home view takes: a camera spinner adapter, an error message and the
 * move to preview.
 */
package com.ixvivio.smartcontroller.View.Home;

import android.widget.SpinnerAdapter;

public interface IHomeView {
    void setCameraSpinnerAdapter(SpinnerAdapter adapter);

    void showErrorMsg(String msg);

    void toPreviewAcitivity();
}
