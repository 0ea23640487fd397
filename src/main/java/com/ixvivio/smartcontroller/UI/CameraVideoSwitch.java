/*
 * An image view that adds nothing to the compat image view it extends and is built from layout
 * attributes.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CameraVideoSwitch extends AppCompatImageView {
    public CameraVideoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
