/*
 * Binds one row of the inflated layout to one camera control. The constructor asks the camera for
 * the control's caps, and if there is no camera or the call fails the view goes GONE before any
 * listener is attached. Otherwise the caps set the bar's range and the bar starts at the camera's
 * current value, or at ImageTool's gamma. Each later change is written first and then passed on to
 * an optional outside listener.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsarex.ASICameraProperty;
import com.norsarex.ASIConstants;
import com.norsarex.ASIControlCap;
import com.norsarex.ASIReturnType;
import com.norsarex.ZwoCamera;
import com.xw.repo.BubbleSeekBar;
import com.ixvivio.smartcontroller.Entity.ImageTool;
import com.ixvivio.smartcontroller.R;

/**
 * One camera control as a titled seek bar over the control's range. Moving the bar writes the
 * value with auto off; gamma (type 2) goes to ImageTool, as in AdjustControlViewV2.
 */
public class AdjustControlView extends FrameLayout {
    /**
     * Shared by every instance; set it before a view is built, or the view hides itself.
     */
    private static ZwoCamera mCamera = null;

    /**
     * An ASIConstants.ASI_CONTROL_TYPE id, checked on every change to route gamma away from the
     * camera.
     */
    private int controlType;
    /**
     * Taken from the caps; stays 0 when the caps call failed and the view hid itself.
     */
    private long defaultVal;
    private BubbleSeekBar seekbar;
    private TextView valTv;
    /**
     * Optional; it hears each change only after the value has been applied.
     */
    private BubbleSeekBar.OnProgressChangedListener onChangeListener;

    public static void setCamera(ZwoCamera camera, ASICameraProperty property) {
        mCamera = camera;
    }

    public AdjustControlView(Context context, String title, int controlType) {
        super(context);
        this.controlType = controlType;
        // Inflated without attaching, then added explicitly as the only child.
        View view = LayoutInflater.from(context).inflate(R.layout.adjust_control_layout, this, false);
        addView(view);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        seekbar = (BubbleSeekBar) view.findViewById(R.id.seekbar);
        valTv = (TextView) view.findViewById(R.id.val);

        // A missing camera is handled the same way as a failed caps call.
        ASIReturnType capsReturn = mCamera == null ? null : mCamera.getControlCaps(controlType);
        if (capsReturn == null || capsReturn.getErrorCode().intVal != ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
            setVisibility(GONE);
            return;
        }
        ASIControlCap cap = (ASIControlCap) capsReturn.getObj();
        defaultVal = cap.getDefaultValue();
        // The range is set before the first setProgress so the starting value is placed within the
        // control's own bounds.
        seekbar.getConfigBuilder().min(cap.getMinValue()).max(cap.getMaxValue()).build();
        // Falls back to the caps default, for example when getControlValue returns an error.
        long now = defaultVal;
        if (controlType == ASIConstants.ASI_CONTROL_TYPE.ASI_GAMMA) {
            now = ImageTool.getGamma();
        } else {
            ASIReturnType valueReturn = mCamera.getControlValue(controlType);
            if (valueReturn != null && valueReturn.getErrorCode().intVal == ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
                // The current value of the control comes back in extraLongVal1.
                now = valueReturn.getExtraLongVal1();
            }
        }
        // This runs before the listener below is attached, so showing the starting value does not
        // write it back to the camera.
        seekbar.setProgress(now);
        valTv.setText(String.valueOf(now));
        seekbar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                if (AdjustControlView.this.controlType == ASIConstants.ASI_CONTROL_TYPE.ASI_GAMMA) {
                    ImageTool.setGamma(progress);
                } else {
                    // progress is an int, so the camera only ever receives whole numbers from this
                    // bar.
                    mCamera.setControlValue(AdjustControlView.this.controlType, progress, 0);
                }
                valTv.setText(String.valueOf(progress));
                if (onChangeListener != null) {
                    onChangeListener.onProgressChanged(progress, progressFloat);
                }
            }

            @Override
            public void getProgressOnActionUp(int progress, float progressFloat) {
                // Release events are only relayed, since onProgressChanged has already written the
                // value.
                if (onChangeListener != null) {
                    onChangeListener.getProgressOnActionUp(progress, progressFloat);
                }
            }

            @Override
            public void getProgressOnFinally(int progress, float progressFloat) {
                if (onChangeListener != null) {
                    onChangeListener.getProgressOnFinally(progress, progressFloat);
                }
            }
        });
    }

    /**
     * The internal listener reads this field on every event, so it can be set or replaced at any
     * time after construction.
     */
    public void setOnChangeListener(BubbleSeekBar.OnProgressChangedListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Puts the control back to the default its caps give, which also writes it.
     */
    public void setDefault() {
        seekbar.setProgress(defaultVal);
    }
}
