// Stand-in for the CompoundLayout library: a FrameLayout that can be checked like a
// CompoundButton. A click toggles it; the checked state is shown as selected/activated, the
// android:state_checked drawable state and a translucent highlight behind the children.
package com.jaouan.compoundlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CompoundLayout extends FrameLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CompoundLayout compoundLayout, boolean checked);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int CHECKED_HIGHLIGHT_COLOR = 0x6633B5E5;

    private boolean checked;
    private boolean broadcasting;
    private OnCheckedChangeListener onCheckedChangeListener;
    /** Set by a RadioLayoutGroup parent; kept apart from the user's listener. */
    private OnCheckedChangeListener groupListener;
    private final Paint highlightPaint = new Paint();

    public CompoundLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        highlightPaint.setColor(CHECKED_HIGHLIGHT_COLOR);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        setSelected(checked);
        setActivated(checked);
        refreshDrawableState();
        invalidate();

        // A change made from inside a listener is not broadcast again.
        if (broadcasting) {
            return;
        }
        broadcasting = true;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
        if (groupListener != null) {
            groupListener.onCheckedChanged(this, checked);
        }
        broadcasting = false;
    }

    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    void setGroupListener(OnCheckedChangeListener listener) {
        this.groupListener = listener;
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (checked) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), highlightPaint);
        }
        super.dispatchDraw(canvas);
    }
}
