/*
 * A two-state switch built from a RadioLayoutGroup holding an off and an on RadioLayout, reporting
 * the chosen state to a single CompoundButton-style listener. init inflates the layout and
 * attaches a listener to each radio layout. Each one forwards only its becoming-checked event, so
 * an uncheck does not produce a second report. setChecked selects the matching layout through the
 * group.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.jaouan.compoundlayout.CompoundLayout;
import com.jaouan.compoundlayout.RadioLayout;
import com.jaouan.compoundlayout.RadioLayoutGroup;
import com.ixvivio.smartcontroller.R;

public class MySwitch extends FrameLayout {
    private RadioLayoutGroup radioLayoutGroup;
    private CompoundButton.OnCheckedChangeListener checkChangeListenner;

    public MySwitch(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflated with a null parent and then added, so the inflater applies no parent layout
        // params from the root of my_switch_layout.
        View v = LayoutInflater.from(context).inflate(R.layout.my_switch_layout,null);
        addView(v);
        radioLayoutGroup = (RadioLayoutGroup)v.findViewById(R.id.radioGroup);

        RadioLayout radioLayout_off = (RadioLayout)v.findViewById(R.id.switch_off);
        radioLayout_off.setOnCheckedChangeListener(new CompoundLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundLayout compoundLayout, boolean b) {
                // The uncheck event of this layout is ignored; only becoming checked reports
                // false.
                if (b) {
                    notifyCheckedChange(false);
                }
            }
        });
        RadioLayout radioLayout_on = (RadioLayout)v.findViewById(R.id.switch_on);
        radioLayout_on.setOnCheckedChangeListener(new CompoundLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundLayout compoundLayout, boolean b) {
                if (b) {
                    notifyCheckedChange(true);
                }
            }
        });
    }

    /**
     * Selects switch_on for true and switch_off for false through the group.
     */
    public void setChecked(boolean checked){
        if (checked){
            radioLayoutGroup.check(R.id.switch_on);
        }else {
            radioLayoutGroup.check(R.id.switch_off);
        }
    }
    /**
     * Passes null as the CompoundButton argument, so listeners must not rely on it; with no
     * listener set the call does nothing.
     */
    public void notifyCheckedChange(boolean checked){
        if (checkChangeListenner != null) {
            checkChangeListenner.onCheckedChanged(null,checked);
        }
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null removes it.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkChangeListenner) {
        this.checkChangeListenner = checkChangeListenner;
    }
}
