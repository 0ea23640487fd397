// Stand-in for the CompoundLayout library's RadioLayoutGroup: a LinearLayout that keeps at most
// one of its direct RadioLayout children checked, like android.widget.RadioGroup.
package com.jaouan.compoundlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RadioLayoutGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioLayoutGroup radioLayoutGroup, int checkedId);
    }

    private int checkedId = View.NO_ID;
    private OnCheckedChangeListener onCheckedChangeListener;
    /** Set while the group itself changes a child, so the child's report is not acted on. */
    private boolean protectFromCheckedChange;

    private final CompoundLayout.OnCheckedChangeListener childTracker = new CompoundLayout.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundLayout compoundLayout, boolean checked) {
            if (protectFromCheckedChange) {
                return;
            }
            int id = compoundLayout.getId();
            if (checked) {
                if (checkedId != View.NO_ID && checkedId != id) {
                    setCheckedStateForView(checkedId, false);
                }
                setCheckedId(id);
            } else if (id == checkedId) {
                setCheckedId(View.NO_ID);
            }
        }
    };

    public RadioLayoutGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks the RadioLayout with this id and unchecks the one checked before. Checking the
     * already checked id does nothing.
     */
    public void check(int id) {
        if (id != View.NO_ID && id == checkedId) {
            return;
        }
        if (checkedId != View.NO_ID) {
            setCheckedStateForView(checkedId, false);
        }
        if (id != View.NO_ID) {
            setCheckedStateForView(id, true);
        }
        setCheckedId(id);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        hookUp(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof RadioLayout) {
            ((RadioLayout) child).setGroupListener(null);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            hookUp(getChildAt(i));
        }
    }

    private void hookUp(View child) {
        if (!(child instanceof RadioLayout)) {
            return;
        }
        RadioLayout radioLayout = (RadioLayout) child;
        if (radioLayout.getId() == View.NO_ID) {
            radioLayout.setId(View.generateViewId());
        }
        radioLayout.setGroupListener(childTracker);
        // A child that arrives checked becomes the checked one.
        if (radioLayout.isChecked() && radioLayout.getId() != checkedId) {
            if (checkedId != View.NO_ID) {
                setCheckedStateForView(checkedId, false);
            }
            setCheckedId(radioLayout.getId());
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view instanceof RadioLayout) {
            protectFromCheckedChange = true;
            ((RadioLayout) view).setChecked(checked);
            protectFromCheckedChange = false;
        }
    }

    private void setCheckedId(int id) {
        if (id == checkedId) {
            return;
        }
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    }
}
