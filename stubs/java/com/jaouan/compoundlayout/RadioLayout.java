// Stand-in for the CompoundLayout library's RadioLayout: a CompoundLayout that a click only
// checks, never unchecks (like a RadioButton).
package com.jaouan.compoundlayout;

import android.content.Context;
import android.util.AttributeSet;

public class RadioLayout extends CompoundLayout {

    public RadioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        if (!isChecked()) {
            setChecked(true);
        }
    }
}
