package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.util.AttributeSet;

import com.xw.repo.BubbleSeekBar;

/**
 * BubbleSeekBar that takes its range and position in one call.
 */
public class ZWSeekBar extends BubbleSeekBar {
    public ZWSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressRange(int min, int progress, int max) {
        getConfigBuilder().min(min).max(max).build();
        setProgress(progress);
    }
}
