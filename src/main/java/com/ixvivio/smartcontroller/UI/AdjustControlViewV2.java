/*
 * Shows one camera control as a titled value tile and keeps it in step with the camera. All
 * instances share one camera, held in static fields that setCamera fills; that call has to come
 * before a tile is built, because otherwise, or when the control's caps can't be read, the tile
 * hides itself. Exposure arrives as a raw number. It is shown in μs below 1000 and otherwise
 * divided into ms or s, and the chosen unit is saved in CameraSettingHelper. Auto mode sends the
 * value with the auto flag set and starts a one-second polling thread that refreshes the text,
 * nowVal and any bound slide view. Setting a manual value or detaching the view ends that thread.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsarex.ASICameraProperty;
import com.norsarex.ASIConstants;
import com.norsarex.ASIControlCap;
import com.norsarex.ASIReturnType;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.ImageTool;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.UI.scaleruler.view.VerticalSlideView;

/**
 * 可视化的调节条
 *
 * 点击调用回调，双击切换自动
 */
public class AdjustControlViewV2 extends FrameLayout {
    public static  String TAG="AdjustControlViewV2";
    /**
     * Titles that changeTitle swaps in. The auto variants mark a control while auto is on, and
     * only these four control types have them.
     */
    private static final String TITLE_EXP="EXP";
    private static final String TITLE_EXP_AUTO="Auto\nEXP";
    private static final String TITLE_GAIN="Gain";
    private static final String TITLE_GAIN_AUTO="Auto\nGain";
    private static final String TITLE_WBR="WB(R)";
    private static final String TITLE_WBR_AUTO="AWB(R)";
    private static final String TITLE_WBB="WB(B)";
    private static final String TITLE_WBB_AUTO="AWB(B)";

    /**
     * Range and current value as last read or shown. For exposure, minVal and maxVal are fixed at
     * 1 and 1000, and nowVal is in the unit held by unit, not in raw camera units.
     */
    private  long defaultVal=0;
    private  long minVal=0;
    private  long maxVal=0;
    private  long nowVal=0;
    /**
     * Set from the caps' auto flag during init and exposed through isSupportAuto.
     */
    private  boolean supportAuto=false;
    /**
     * get_value_flag keeps the setAuto polling thread alive. cancelAuto clears it, and so does
     * detaching. autoRun counts setAuto calls, so a thread of an earlier run ends too.
     */
    private  boolean isAutoing;
    private volatile boolean get_value_flag;
    private volatile int autoRun;

    private VerticalSlideView verticalSlideView=null;
    private  int controlType;
    View indicatorView;
    View mainView;
    TextView titleTv;
    TextView valTv;
    /**
     * Shared by every instance. Tiles built after a new setCamera read their range from it, while
     * tiles built earlier keep their init-time range but read and write through the new camera.
     */
    private static ZwoCamera mCamera=null;
    private static ASICameraProperty mProperty=null;
    /**
     * Exposure display unit: 0 is ms, 1 is μs and 2 is s, as getUnitString and getUnitPrefix map
     * them.
     */
    private int unit=0;
    /**
     * Scratch result of formatExpUnitAndValue, read right after each call.
     */
    private int formatVal;
    private AdjustControlViewV2Listener adjustControlViewV2Listener;

    public boolean isSupportAuto() {
        return supportAuto;
    }

    public boolean isAutoing() {
        return isAutoing;
    }

    /**
     * Switches to manual first: cancelAuto stops polling and pushes the previously shown value
     * with auto off. The new value only updates nowVal and the text; it is not sent to the camera,
     * and exposure gets the current unit's suffix.
     */
    public void setVal(int val){
        if(valTv!=null){
            if(isAutoing){
                cancelAuto();
            }
            this.nowVal=val;
            if(controlType==ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE){
                valTv.setText(val+getUnitString(unit));
            }else {
                valTv.setText(val+"");
            }

        }
    }
    public int getVal(){
        // Unit letters, μ included, are dropped so "250ms" or "250μs" parses as 250. Text that
        // still fails to parse yields 1.
        String currStr=valTv.getText().toString().trim().replaceAll("[a-zA-Zμ]","");
        int val=1;
        try{
            val=Integer.parseInt(currStr);
        }catch (Exception e){

        }
        return val;
    }

    public View getMainView(){
        return mainView;
    }

    public void setIndicatorVisibility(int visibility){
        if(indicatorView!=null)indicatorView.setVisibility(visibility);
    }

    /**
     * The click listener reads nowVal, maxVal and minVal at click time, so callers get the latest
     * polled or set value rather than the one at registration.
     */
    public void setAdjustControlViewV2Listener(final AdjustControlViewV2Listener adjustControlViewV2Listener) {
        this.adjustControlViewV2Listener = adjustControlViewV2Listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               adjustControlViewV2Listener.onClick(v,nowVal,maxVal,minVal);
            }
        });
    }
    public interface AdjustControlViewV2Listener{
        /**
         * nowVal is widened to float. For exposure it is in the displayed unit, not the raw camera
         * value.
         */
        public void onClick(View v, float nowVal, long maxVal, long minVal);
    }

    /**
     * Must be called before tiles are constructed, since init hides any tile built while mCamera
     * is null.
     */
    public static  void setCamera(ZwoCamera camera, ASICameraProperty property){
        mCamera=camera;
        mProperty=property;
    }

    public void bindSlideView(VerticalSlideView slideView){
        this.verticalSlideView=slideView;
    }

    public void unbindSlideView(){
        this.verticalSlideView=null;
    }

    /**
     * For controls other than gamma, writes are dropped without notice while no camera is set.
     */
    private void setControlValue(int controlType,long value,int isAuto){
        // Gamma is handled by ImageTool instead of the camera
        if(controlType==ASIConstants.ASI_CONTROL_TYPE.ASI_GAMMA){
            ImageTool.setGamma((int)value);
        }else {
            if(mCamera!=null){
                mCamera.setControlValue(controlType, value, isAuto);
            }
        }
    }
    /**
     * Returns null when no camera is set and the control isn't gamma, and callers then skip their
     * update. Gamma's value is wrapped with its auto flag set to 0.
     */
    private ASIReturnType getControlValue(int controlType){
        ASIReturnType tmpVal=null;
        // Gamma is read from ImageTool instead of the camera
        if(controlType==ASIConstants.ASI_CONTROL_TYPE.ASI_GAMMA){
            int getVal=ImageTool.getGamma();
            tmpVal=new ASIReturnType(null,0);
            tmpVal.setExtraLongVal1(getVal);
            tmpVal.setExtraBoolVal1(0);
        }else {
            if(mCamera!=null){
                tmpVal= mCamera.getControlValue(controlType);
            }
        }
        return tmpVal;
    }

    private void updateState(){}

    public int getControlType(){
        return controlType;
    }

    public AdjustControlViewV2(Context context,String title,int controlType){
        super(context);
        init(context, title,controlType);
    }
    private void init(Context context,String title,final int controlType){

        this.controlType=controlType;
        // Inflated without a parent and given MATCH_PARENT params so it fills this frame.
        View view= LayoutInflater.from(context).inflate(R.layout.adjust_control_layout_v2, null);
        android.widget.FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        this.addView(view);

        mainView =view.findViewById(R.id.main);

        titleTv=(TextView) view.findViewById(R.id.title);
        valTv=(TextView) view.findViewById(R.id.val);
        indicatorView=view.findViewById(R.id.indicator);

        if(title!=null){
        titleTv.setText(title);
        }
        if(title!=null) titleTv.setText(title);
        if(null!=mCamera){
            // A null result, a null cap or any error code other than success hides the tile and
            // leaves the range at 0.
            ASIReturnType asiReturnType=mCamera.getControlCaps(controlType);
            if(null==asiReturnType){
                this.setVisibility(View.GONE);
                return;
            }
            int intVal=asiReturnType.getErrorCode().intVal;
            if(intVal==ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS){
                ASIControlCap cap=(ASIControlCap)asiReturnType.getObj();
                if(cap==null){
                    this.setVisibility(View.GONE);
                    return;
                }
                defaultVal=cap.getDefaultValue();
                maxVal=cap.getMaxValue();
                minVal=cap.getMinValue();
                // Exposure keeps a 1..1000 range whatever the caps say, because nowVal is shown in
                // ms, μs or s and a unit switch moves it to 1 or 1000.
                if(controlType==ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE){
                    maxVal=1000L;
                    minVal=1L;
                }
                ASIReturnType controlValueReturn=getControlValue(controlType);
                if(null!=controlValueReturn){
                    if(controlType==ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE){
                        // Example: a raw 250000 becomes 250 with unit 0, shown as "250ms". The
                        // call also saves unit 0 in CameraSettingHelper.
                        formatExpUnitAndValue(controlValueReturn.getExtraLongVal1());
                        nowVal=formatVal;
                        valTv.setText(nowVal+getUnitString(unit));
                    }else{
                        nowVal=controlValueReturn.getExtraLongVal1();
                        valTv.setText(nowVal+"");
                    }

                    boolean isAutoing=controlValueReturn.getExtraBoolVal1();
                    // Starting auto here sends nowVal back with the auto flag on and begins
                    // polling. The local name shadows the field, and setAuto is what sets the
                    // field.
                    if(isAutoing)setAuto();
                }

                if(cap.getIsAutoSupported()==1){
                    supportAuto=true;
                }

            }else {
                this.setVisibility(GONE);
            }
        }else {
            this.setVisibility(GONE);
        }


    }
    /**
     * Factor from the displayed exposure back to the raw value: μs is 1, ms is 1000 and s is
     * 1,000,000, with any other unit falling back to 1000. For example, 3 s times 1,000,000 gives
     * 3,000,000.
     */
    public int getUnitPrefix(){
        int tem=1000;
        if(unit==0){
            tem=1000;
        }else {
            if(unit==1){
                tem=1;
            }else {
                if(unit==2){
                    tem=1000*1000;
                }
            }
        }
        return tem;
    }

    /**
     * Values below 1000 use μs, values below 1,000,000 use ms and larger values use s, with the
     * remainder truncated, so 2,500,000 shows as 2 s. Exactly 1000 or 1,000,000 depends on the
     * saved unit: when it is 0 they show as 1 ms and 1000 ms, otherwise as 1000 μs and 1 s.
     */
    private void formatExpUnitAndValue(long val){
        int preUnit=CameraSettingHelper.getExposureUnit();
        if(val<1000){
            this.unit=1;
            formatVal=(int)val;
        }else {
            if(val==1000){
                if(preUnit==0){
                    this.unit=0;
                    formatVal=1;
                }else {
                    this.unit=1;
                    formatVal=1000;
                }

            }else {
                if(val<1000*1000){
                    this.unit=0;
                    formatVal=(int)(val/1000);
                }else {
                    if(val==1000*1000){
                        if(preUnit==0){
                            this.unit=0;
                            formatVal=1000;
                        }else {
                            this.unit=2;
                            formatVal=1;
                        }

                    }else {
                        this.unit=2;
                        formatVal=(int)(val/1000/1000);
                    }

                }

            }

        }
        // Saves the chosen unit as the shared preference that the next call and
        // notifyExpUnitChange read.
        CameraSettingHelper.setExposureUnit(unit);

    }

    //通知曝光单位变化
    public void notifyExpUnitChange(){
        // Resets the value to the unit boundary instead of converting it. Switching to ms gives 1
        // ms (raw 1000) from μs and 1000 ms (raw 1,000,000) from s, and sends nothing when already
        // in ms. Switching to μs always gives 1000 μs, and switching to s always gives 1 s.
        int nowUnit=CameraSettingHelper.getExposureUnit();
        if(nowUnit==0){
            if(unit==1){
                setVal(1);
                setControlValue(controlType, 1000L, 0);
            }else {
                if(unit==2){
                    setVal(1000);
                    setControlValue(controlType, 1000000L, 0);
                }
            }
        }else {
            if(nowUnit==1){
                setVal(1000);
                setControlValue(controlType, 1000L, 0);
            }else {
                if(nowUnit==2){
                    setVal(1);
                    setControlValue(controlType, 1000000L, 0);
                }
            }
        }
        // The bound slide view keeps the 1..1000 range and gets the new number.
        if(verticalSlideView!=null)verticalSlideView.initViewParam(nowVal, maxVal, minVal);


        // unit changes only here, so setVal above wrote the text with the old suffix; this rewrite
        // fixes the label.
        this.unit=nowUnit;
        valTv.setText(nowVal+getUnitString(unit));
    }
    /**
     * Unknown units fall back to "ms", which matches the 1000 fallback in getUnitPrefix.
     */
    private String getUnitString(int unit){
        if(unit==0){
            return "ms";
        }
        if(unit==1){
            return "μs";
        }
        if(unit==2){
            return "s";
        }
        return "ms";
    }
    /**
     * Control types outside these four keep their title unchanged.
     */
    private void changeTitle(boolean isAuto){
        switch (controlType){
            case ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE:
                titleTv.setText(isAuto?TITLE_EXP_AUTO:TITLE_EXP);
                break;
            case ASIConstants.ASI_CONTROL_TYPE.ASI_GAIN:
                titleTv.setText(isAuto?TITLE_GAIN_AUTO:TITLE_GAIN);
                break;
            case ASIConstants.ASI_CONTROL_TYPE.ASI_WB_R:
                titleTv.setText(isAuto?TITLE_WBR_AUTO:TITLE_WBR);
                break;
            case ASIConstants.ASI_CONTROL_TYPE.ASI_WB_B:
                titleTv.setText(isAuto?TITLE_WBB_AUTO:TITLE_WBB);
                break;
            default:
                break;
        }
    }

    public void setAuto(){
        if(!isAutoing()){
            // Yellow text marks auto mode, and cancelAuto restores white.
            int color=Color.parseColor("#ffe600");
            titleTv.setTextColor(color);
            valTv.setTextColor(color);
            changeTitle(true);
            this.isAutoing=true;
            get_value_flag=true;
            // Exposure is scaled by the current unit's factor before it is sent with auto on.
            setControlValue(controlType, nowVal*(controlType==ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE?getUnitPrefix():1), 1);
            // Polls once a second until get_value_flag is cleared or auto is set again. Views may
            // only be changed on their own thread, so updates are posted. The loop can outlast the
            // flag by up to one sleep.
            final int thisRun=++autoRun;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(get_value_flag&&thisRun==autoRun){
                        // The camera is read on this worker thread and the result is applied on
                        // the UI thread. For exposure, that step can change unit and the shared
                        // saved unit.
                        final ASIReturnType asiReturnType=getControlValue(controlType);
                        if (asiReturnType != null && valTv != null) {
                            valTv.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (controlType == ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE) {
                                        formatExpUnitAndValue(asiReturnType.getExtraLongVal1());
                                        nowVal=formatVal;
                                        valTv.setText(nowVal + getUnitString(unit));
                                    } else {
                                        nowVal=asiReturnType.getExtraLongVal1();
                                        valTv.setText(nowVal + "");
                                    }
                                    // Keeps a bound slide view at the polled value.
                                    if(verticalSlideView!=null)verticalSlideView.initViewParam(nowVal, maxVal, minVal);
                                }
                            });
                        }
                        try {
                            // An interrupt is only logged, and the loop goes on while the flags
                            // allow.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }
    }
    /**
     * Stops polling and sends the value still on screen with auto off. Exposure is again
     * scaled by the current unit's factor.
     */
    public void cancelAuto(){
        if(isAutoing()){
            get_value_flag=false;
            this.isAutoing=false;
            // getVal parses the shown text, so the value sent is the last polled one. For example,
            // "250ms" becomes 250 × 1000 = 250,000.
            setControlValue(controlType,((long)getVal())*(controlType==ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE?getUnitPrefix():1), 0);
            int color=getResources().getColor(R.color.white);
            titleTv.setTextColor(color);
            valTv.setTextColor(color);
            changeTitle(false);

        }
    }

    public void setDefault(){
        if(null!=mCamera){
            ASIReturnType asiReturnType=mCamera.getControlCaps(controlType);
            if(null == asiReturnType){
                return;
            }
            int intVal=asiReturnType.getErrorCode().intVal;
            if(intVal==ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS){
                ASIControlCap cap=(ASIControlCap)asiReturnType.getObj();
            }
        }
    }
    /**
     * Ends polling within one sleep. Only local state changes: nothing is sent, so the camera
     * keeps its auto mode, and the title and colors stay as they were.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        get_value_flag=false;
        isAutoing=false;
    }

    /**
     * A confirmed single tap reports to the listener the same way a click does. A double tap
     * toggles auto, which also writes the value to the camera.
     */
    GestureDetector gestureDetector=new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            adjustControlViewV2Listener.onClick(AdjustControlViewV2.this,nowVal,maxVal,minVal);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(!isAutoing){
                setAuto();
            }else {
                cancelAuto();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }
    });

}
