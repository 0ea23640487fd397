/*
 * Builds an immersive full-screen preview screen with a vertical slide control, a resolution list
 * and popup panels for camera adjustment. onCreate looks up the views, fills the list, sets window
 * flags and wires the slider listener; onAttachedToWindow then applies a narrower set of
 * full-screen flags. switchLayout swaps which of two panels is visible, using one boolean flag as
 * its memory between calls. adjust() and exposureTiaojie() each build a new popup on every call,
 * pass the shared camera from Constants to a static setter, and only then create
 * AdjustControlViewV2 controls for specific camera control types.
 */
package com.ixvivio.smartcontroller.Activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.norsarex.ASIConstants.ASI_CONTROL_TYPE;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.ResolutionAdapter;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.UI.AdjustControlView;
import com.ixvivio.smartcontroller.UI.AdjustControlViewV2;
import com.ixvivio.smartcontroller.UI.AdjustExposureControlView;
import com.ixvivio.smartcontroller.UI.HorizontalSlideView;
import com.ixvivio.smartcontroller.UI.scaleruler.view.VerticalSlideView;
import com.ixvivio.smartcontroller.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity implements HorizontalSlideView.OnItemSelectListener {
    private RecyclerView resolutionRV;
    private View tiaojieLayout, modeLayout;
    /**
     * False until the first switchLayout call; it flips once per call, so its value tells which
     * panel is currently visible.
     */
    private boolean layoutSwitchFlag;
    VerticalSlideView seekbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        findViews();
        initView();

        Window window = getWindow();
        // Both translucent flags let the content draw under the status and navigation bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The immersive and layout flags are applied only from KitKat on; on older versions only
        // the two translucent window flags above take effect.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_IMMERSIVE |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }

        seekbar = findViewById(R.id.horizon_slideview);
        // Sets the slider up with the arguments 0, 1000 and 0; share() later calls the same method
        // with 50, 100 and 0.
        seekbar.initViewParam(0, 1000, 0);
        seekbar.setValueChangeListener(new VerticalSlideView.OnValueChangeListener() {
            // Starts at 500 and adds each reported value as a change, so reports of 10 then -30
            // log 510 then 480. The compound add narrows the float sum back to int, so 500 plus
            // 2.7 gives 502.
            int val= 500;
            @Override
            public void onValueChange(float value) {
                val+=value;
                Log.e("VerticalSlideView", "onValueChange val:"+val);
            }
        });
    }

    private void initView() {
        // A vertical linear layout manager must be set before the list can show any items.
        resolutionRV.setLayoutManager(new LinearLayoutManager(this));
        ResolutionAdapter adapter = new ResolutionAdapter(null);
        resolutionRV.setAdapter(adapter);
    }

    private void findViews() {
        resolutionRV = findViewById(R.id.resolution_recylerview);
        tiaojieLayout = findViewById(R.id.tiaojie_layout);
        modeLayout = findViewById(R.id.mode_resolution_layout);
    }

    public void switchLayout(View v) {
        // On the first call the flag is false, so the tiaojie panel is hidden, the mode panel
        // shown and the clicked view gets the jiantou1 background; the next call reverses all
        // three. INVISIBLE keeps the hidden panel's space in the layout.
        if (!layoutSwitchFlag) {
            tiaojieLayout.setVisibility(View.INVISIBLE);
            modeLayout.setVisibility(View.VISIBLE);
            v.setBackgroundResource(R.drawable.jiantou1);
        } else {
            tiaojieLayout.setVisibility(View.VISIBLE);
            modeLayout.setVisibility(View.INVISIBLE);
            v.setBackgroundResource(R.drawable.jiantou2);
        }
        layoutSwitchFlag = !layoutSwitchFlag;
    }

    public void share(View v) {
        // Calls the slider setup again with new arguments; the listener set in onCreate, and its
        // running total, stay in place.
        seekbar.initViewParam(50, 100, 0);
    }
    TextView val;
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullScreen();
    }

    @Override
    public void onItemSelect(HorizontalSlideView slideView, int position) {
        // Shows the selected index as plain text, so position 3 displays "3".
        val.setText(position+"");
    }

    private void setFullScreen(){
        View decorView = getWindow().getDecorView();
        setFullScreen(decorView);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setFullScreen(View v){
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ;
        v.setSystemUiVisibility(uiOptions);
    }

    /**
     * Each call inflates a fresh tiaojie layout and a new popup; nothing from earlier calls is
     * kept in fields, so the controls are rebuilt every time.
     */
    public void adjust() {
        final View view = LayoutInflater.from(TestActivity.this).inflate(
                R.layout.tiaojie, null);
        final Button setDefaultBtn=view.findViewById(R.id.setDefaultBtn);
        final TextView tiaojie_image_btn=view.findViewById(R.id.tiaojie_image_btn);
        final TextView tiaojie_autoexp_btn=view.findViewById(R.id.tiaojie_autoexp_btn);
        final TextView tiaojie_temp_btn=view.findViewById(R.id.tiaojie_temp_btn);
        final LinearLayout image_setting_layout= view.findViewById(R.id.image_setting);
        final LinearLayout auto_exp_setting_layout=view.findViewById(R.id.auto_exp_setting);
        final LinearLayout temp_setting_layout=view.findViewById(R.id.temp_setting);

        // The three tab handlers follow one pattern: the clicked tab gets shape_red_color, the
        // other two get bg_color, and only its own page becomes VISIBLE. Keeping the three
        // handlers in step is what keeps exactly one page showing.
        tiaojie_image_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tiaojie_image_btn.setBackgroundColor(getResources().getColor(R.color.shape_red_color));
                tiaojie_autoexp_btn.setBackgroundColor(getResources().getColor(R.color.bg_color));
                tiaojie_temp_btn.setBackgroundColor(getResources().getColor(R.color.bg_color));

                image_setting_layout.setVisibility(View.VISIBLE);
                auto_exp_setting_layout.setVisibility(View.INVISIBLE);
                temp_setting_layout.setVisibility(View.INVISIBLE);
            }
        });

        tiaojie_autoexp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tiaojie_autoexp_btn.setBackgroundColor(getResources().getColor(R.color.shape_red_color));
                tiaojie_temp_btn.setBackgroundColor(getResources().getColor(R.color.bg_color));
                tiaojie_image_btn.setBackgroundColor(getResources().getColor(R.color.bg_color));

                auto_exp_setting_layout.setVisibility(View.VISIBLE);
                image_setting_layout.setVisibility(View.INVISIBLE);
                temp_setting_layout.setVisibility(View.INVISIBLE);
            }
        });

        tiaojie_temp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tiaojie_temp_btn.setBackgroundColor(getResources().getColor(R.color.shape_red_color));
                tiaojie_autoexp_btn.setBackgroundColor(getResources().getColor(R.color.bg_color));
                tiaojie_image_btn.setBackgroundColor(getResources().getColor(R.color.bg_color));

                temp_setting_layout.setVisibility(View.VISIBLE);
                auto_exp_setting_layout.setVisibility(View.INVISIBLE);
                image_setting_layout.setVisibility(View.INVISIBLE);
            }
        });


        // Called before any AdjustControlViewV2 is constructed.
        AdjustControlView.setCamera(Constants.mCamera, Constants.property);
        // third argument is the camera control type id
        List<AdjustControlViewV2> controlViews=new ArrayList<>();
        // List order decides placement: the loops below put indices 0 to 3 on the image page and 4
        // to 6 on the auto exposure page, so inserting a control shifts every later one to a
        // different page.
        controlViews.add(new AdjustControlViewV2(TestActivity.this, "WB(R)", ASI_CONTROL_TYPE.ASI_WB_R));
        controlViews.add(new AdjustControlViewV2(TestActivity.this, "WB(B)", ASI_CONTROL_TYPE.ASI_WB_B));
        controlViews.add(new AdjustControlViewV2(TestActivity.this, "Brightness", ASI_CONTROL_TYPE.ASI_BRIGHTNESS));
        controlViews.add(new AdjustControlViewV2(TestActivity.this, "Gamma", ASI_CONTROL_TYPE.ASI_GAMMA));

        controlViews.add(new AdjustControlViewV2(TestActivity.this, "Max\nBrightness", ASI_CONTROL_TYPE.ASI_AUTO_MAX_BRIGHTNESS));
        controlViews.add(new AdjustControlViewV2(TestActivity.this, "Max Gain", ASI_CONTROL_TYPE.ASI_AUTO_MAX_GAIN));
        controlViews.add(new AdjustControlViewV2(TestActivity.this, "Max Exp", ASI_CONTROL_TYPE.ASI_AUTO_MAX_EXP));
        for (int i=0;i<4;i++){
            image_setting_layout.addView(controlViews.get(i));
        }
        // Offset by 4 so this loop picks up the three auto-limit controls after the four image
        // controls.
        for (int i=0;i<3;i++){
            auto_exp_setting_layout.addView(controlViews.get(i+4));
        }

        final TextView currentTempTv = temp_setting_layout.findViewById(R.id.current_temp_val_tv);
        final TextView targetTempTv = temp_setting_layout.findViewById(R.id.target_temp_val_tv);
        final SwitchButton coolerSwitch =temp_setting_layout.findViewById(R.id.cooler_switch);
        final RelativeLayout targetTempLayout = temp_setting_layout.findViewById(R.id.target_tem_rl);
        final RelativeLayout coolerLayout = temp_setting_layout.findViewById(R.id.cooler_rl);

        final RelativeLayout antidewLayout =  temp_setting_layout.findViewById(R.id.antidew_rl);
        final SwitchButton antidewSwitch =  temp_setting_layout.findViewById(R.id.antidew_switch);
        // GONE, unlike INVISIBLE, also removes the switch's space from the antidew row.
        antidewSwitch.setVisibility(View.GONE);

        // Sizes of 500 by 250 dp are converted to pixels. The constructor's last argument makes
        // the popup not focusable, but setFocusable(true) below overrides that.
        final PopupWindow mPopupWindow = new PopupWindow(view, Utils.Dp2Px(TestActivity.this, 500),
                Utils.Dp2Px(TestActivity.this, 250), false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Gives the popup a non-null background drawable that wraps no bitmap; on older platform
        // versions, outside-touch dismissal only works when a background is set.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        view.findViewById(R.id.setOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only while the popup is showing, so repeated taps on OK do nothing
                // after the first.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });

        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean b = false;
                // An outside touch dismisses the popup and returns true, which consumes the event;
                // every other event returns false, so the popup's own views still get their
                // clicks.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWindow.dismiss();
                    b = true;
                }
                return b;
            }
        });
        // Anchored to the activity's content root and centred with zero offset, so the popup sits
        // in the middle of the screen.
        mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * Same popup pattern as adjust(), but with one exposure control, a height of 100 dp, and no OK
     * button handler or touch interceptor. It can still close on an outside touch through
     * setOutsideTouchable and the background below.
     */
    public void exposureTiaojie() {
        final View view = LayoutInflater.from(TestActivity.this).inflate(
                R.layout.exposure, null);
        final RadioButton usButton=view.findViewById(R.id.us_btn);
        final RadioButton msButton=view.findViewById(R.id.ms_btn);
        final RadioButton sButton=view.findViewById(R.id.s_btn);
        final LinearLayout exposure_ll= view.findViewById(R.id.exposure_setting_alone);
        // Passes the shared camera and property from Constants to AdjustExposureControlView's
        // static setter before the control is constructed.
        AdjustExposureControlView.setCamera(Constants.mCamera, Constants.property);
        AdjustControlViewV2 controlView=new AdjustControlViewV2(TestActivity.this, "Exposure", ASI_CONTROL_TYPE.ASI_EXPOSURE);
        exposure_ll.addView(controlView);
        final PopupWindow mPopupWindow = new PopupWindow(view, Utils.Dp2Px(TestActivity.this, 500),
                Utils.Dp2Px(TestActivity.this, 100), false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }
}
