/*
 * A web view that, once attached, loads the bundled scale.html asset over a transparent
 * background, fitting content into a single column at overview width, and stays visible but
 * unfocusable.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GifView extends WebView {
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = this.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);

        this.loadUrl("file:///android_asset/scale.html");// 加载scale.html文件
        this.setVisibility(View.VISIBLE);
        this.setFocusable(false);// 是不是能够获取焦点
    }
}
