/*
 * Exposure editor made of a seek bar, minus and add buttons, an auto button and three external
 * unit buttons for μs, ms and s. All instances share one camera, held in static fields from
 * setCamera; it must be set before construction or the view hides itself. The seek bar holds the
 * exposure in the chosen unit, and divider turns it back into the raw camera value, so each
 * reported change sends progress times divider. Auto mode disables the manual controls. A
 * one-second polling thread then moves the seek bar, divider and unit buttons to the camera's
 * value until cancelAuto or detaching stops it.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.xw.repo.BubbleSeekBar;
import com.norsarex.ASICameraProperty;
import com.norsarex.ASIConstants;
import com.norsarex.ASIControlCap;
import com.norsarex.ASIReturnType;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.utils.LogUtil;

public class AdjustExposureControlView extends FrameLayout {

    public static  String TAG="AdjustExposureControlView";
    //工具变量
    private  long defaultVal=0;
    private  long minVal=0;
    private  long maxVal=0;
    /**
     * Raw value per seek bar step: 1 for μs, 1000 for ms and 1,000,000 for s. init and each auto
     * poll reset it from the camera's value.
     */
    private  long divider=1000l;
    private TextView valTv;
    private View minusBtn;
    private View addBtn;
    private  ZWSeekBar seekbar;
    private TextView titleTv;
    private View autoBtn;
    private Context context;
    /**
     * Optional extra receiver that the seek bar's own listener forwards to.
     */
    private BubbleSeekBar.OnProgressChangedListener listener=null;
    private String title;
    private RadioButton usBtn,msBtn,sBtn;
    /**
     * Optional external label that receives "EXP:" plus the progress and unit on each change.
     */
    private TextView displayTv;
    /**
     * get_value_flag keeps the setAuto polling thread running. cancelAuto clears it, and so does
     * detaching. autoRun counts setAuto calls, so a thread of an earlier run ends too.
     */
    private boolean isAutoing;
    private volatile boolean get_value_flag;
    private volatile int autoRun;

    /**
     * Changes only the scale; the seek bar's range and the unit buttons are left as they are.
     */
    public void setDivider(long divider) {
        this.divider = divider;
    }

    public void setDisplayTextView(TextView displayTv){
        this.displayTv=displayTv;
    }

    private int controlType;

    /**
     * Shared by every instance and read when each view is built.
     */
    private static ZwoCamera mCamera=null;
    private static ASICameraProperty mProperty=null;

    /**
     * Order matters: findView creates the inner views, and the unit buttons must be stored before
     * init, which checks one of them based on the camera's value.
     */
    public AdjustExposureControlView(Context context , String title, int controlType,RadioButton usBtn,RadioButton msBtn,RadioButton sBtn){
        super(context);
        this.title=title;
        this.context=context;
        this.controlType=controlType;
        findView(context);
        setRadioBtn(usBtn, msBtn, sBtn);
        init(context, title,controlType);

    }

    //关联单位按钮
    public void setRadioBtn(RadioButton usBtn,RadioButton msBtn,RadioButton sBtn){
        this.usBtn=usBtn;
        this.msBtn=msBtn;
        this.sBtn=sBtn;

    }

    //进度变化监听（和普通进度条一样）
    private void setOnChangeListener(BubbleSeekBar.OnProgressChangedListener listener){
        this.listener=listener;

    }

    //设置相机类
    public static  void setCamera(ZwoCamera camera,ASICameraProperty property){
        mCamera=camera;
        mProperty=property;
    }
    //设置控制值
    private void setControlValue(int controlType,long value,int isAuto){
        if(null!=mCamera){
            mCamera.setControlValue(controlType, value, isAuto);
        }
    }
    //获取控制值
    private ASIReturnType getControlValue(int controlType){
        ASIReturnType tmpVal=null;
        if(null!=mCamera){
            tmpVal= mCamera.getControlValue(controlType);
        }
        return tmpVal;
    }

    /**
     * Fills the view fields that init and its listeners use, so it has to run first.
     */
    private void findView(Context context){

        /******* 初始化控件 *********/

        View view= LayoutInflater.from(context).inflate(R.layout.adjust_control_exposure_layout,null);
        this.addView(view);

        minusBtn=view.findViewById(R.id.minus);
        seekbar=(ZWSeekBar)view.findViewById(R.id.seekbar);
        valTv=(TextView) view.findViewById(R.id.val);titleTv=(TextView) view.findViewById(R.id.title);
        addBtn=view.findViewById(R.id.add);autoBtn=view.findViewById(R.id.autoBtn);
    }
    private void init(Context context,String title,final int controlType){



        /********* 工具初始化 *************/
        seekbar.setOnProgressChangedListener(null);

        if(title!=null) titleTv.setText(title);
        valTv.setMovementMethod(new ScrollingMovementMethod());
        /********* 设置监听 **********/
        minusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step is one unit of the current scale, for example 1 ms when divider is
                // 1000.
                seekbar.setProgress(seekbar.getProgress() - 1);
                valTv.setText(seekbar.getProgress() + "");
            }
        });
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekbar.setProgress(seekbar.getProgress()+1);
                valTv.setText(seekbar.getProgress()+"");
            }
        });

        if(null!=mCamera){
            ASIReturnType asiReturnType=mCamera.getControlCaps(controlType);
           if(null==asiReturnType){
               setVisibility(View.GONE);
               return;
           }
            int intVal=asiReturnType.getErrorCode().intVal;
            if(intVal==ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS){
                ASIControlCap cap=(ASIControlCap)asiReturnType.getObj();
                if(cap==null){
                    setVisibility(View.GONE);
                    return;
                }

                defaultVal=cap.getDefaultValue();
                maxVal=cap.getMaxValue();
                minVal=cap.getMinValue();

                //设置
                ASIReturnType controlValueReturn=getControlValue(controlType);
                if(null!=controlValueReturn){
                    //根据返回值来设置单位
                    long now = controlValueReturn.getExtraLongVal1();

                    // The unit follows the camera's value: 2,500,000 gives s, divider 1,000,000
                    // and progress 2; 250,000 gives ms and 250; 800 gives μs and 800.
                    if(now>=1000*1000){
                        sBtn.setChecked(true);
                        divider = 1000 * 1000;
                    }else if(now>=1000){
                        divider=1000;
                        msBtn.setChecked(true);
                    }else {
                        divider=1;
                        usBtn.setChecked(true);
                    }
                    // The first argument is the camera minimum for μs and 1 otherwise. The last is
                    // 1000 for μs and ms, and maxVal / 1,000,000 for s, so a maxVal of
                    // 2,000,000,000 gives 2000.
                    if (divider==1) {
                        seekbar.setProgressRange((int) minVal, 500, 1000);
                    }else if(divider==1000){
                        seekbar.setProgressRange(1, 500, 1000);
                    } else {
                        seekbar.setProgressRange(1, 100, (int) (maxVal / divider));
                    }

                    // Integer division truncates, so 2,500,000 at the s scale shows 2.
                    seekbar.setProgress(now / divider);
                    valTv.setText(now / divider + "");


                    LogUtil.d(controlValueReturn.getExtraLongVal1() + "");

                    //设置是否自动
                    boolean isAuto=controlValueReturn.getExtraBoolVal1();
                    // Both calls only set the UI and polling; nothing is written to the camera
                    // here.
                    if(isAuto){
                        setAuto(minusBtn,seekbar,addBtn,autoBtn,valTv,controlType);
                    }else {
                        cancelAuto(minusBtn,seekbar,addBtn,autoBtn);
                    }

                }else {
                    LogUtil.d("getControlValue null");
                }

                if(cap.getIsAutoSupported()==0){
                    autoBtn.setEnabled(false);
                }

            }else {
                setVisibility(GONE);
            }
        }else {
            setVisibility(GONE);
        }


        seekbar.setOnProgressChangedListener(new ZWSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                if(listener!=null)listener.onProgressChanged(progress,progressFloat);
                valTv.setText(progress + "");
                // Sends progress × divider with the current auto flag, so 250 at the ms scale
                // sends 250,000.
                setControlValue(controlType, (long) progress * divider, isAutoing?1:0);
                if(displayTv!=null){
                    // The suffix follows divider: 1 gives "us", 1,000,000 gives "s", and anything
                    // else gives "ms".
                    String unit="ms";
                        if(divider==1)unit="us";
                        if(divider==1000000)unit="s";
                    displayTv.setText("EXP:"+progress+unit);
                }
            }

            @Override
            public void getProgressOnActionUp(int progress, float progressFloat) {
                if(listener!=null)listener.getProgressOnActionUp(progress,progressFloat);
            }

            @Override
            public void getProgressOnFinally(int progress, float progressFloat) {
                if(listener!=null)listener.getProgressOnFinally(progress,progressFloat);
            }
        });

        autoBtn.setOnClickListener(new OnClickListener() {
            // flag is copied when the listener is created, after init's setAuto or cancelAuto, and
            // from then on it toggles by itself, apart from isAutoing.
            boolean flag=isAutoing;
            @Override
            public void onClick(View v) {

                flag=!flag;
                if(flag){
                    //设置自动
                    setControlValue(controlType,0,1);
                    setAuto(minusBtn,seekbar,addBtn,autoBtn,valTv,controlType);
                }else {
                    setControlValue(controlType, (long) seekbar.getProgress() * divider, 0);
                    cancelAuto(minusBtn,seekbar,addBtn,autoBtn);

                }

            }
        });

    }

    /**
     * Locks the manual controls and marks the auto button red; it writes nothing to the camera
     * itself.
     */
    private void setAuto(View minusBtn,ZWSeekBar seekbar,View addBtn,View autoBtn,TextView valTv,int controlType){
        minusBtn.setEnabled(false);
        addBtn.setEnabled(false);
        seekbar.setEnabled(false);
        autoBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_red));
        isAutoing=true;
        get_value_flag=true;
        // Polls once a second until cancelAuto or detach clears get_value_flag, or auto is set
        // again. Unit buttons and progress are updated on the view's thread, and divider follows
        // each reading.
        final int thisRun=++autoRun;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(get_value_flag&&thisRun==autoRun){
                    final ASIReturnType asiReturnType=getControlValue(controlType);
                    if(asiReturnType!=null&&seekbar!=null&&valTv!=null){
                       seekbar.post(new Runnable() {
                           @Override
                           public void run() {
                               long now = asiReturnType.getExtraLongVal1();

                               // Uses the same thresholds as init, so 1,500,000 gives s and
                               // progress 1.
                               if (now >= 1000 * 1000) {
                                   sBtn.setChecked(true);

                                   setDivider(1000 * 1000);
                               } else if (now >= 1000) {
                                   setDivider(1000);
                                   msBtn.setChecked(true);
                               } else {
                                   setDivider(1);
                                   usBtn.setChecked(true);
                               }
                               seekbar.setProgress(now / divider);
                               LogUtil.e("auto value:" + asiReturnType.getExtraLongVal1());
                           }
                       });
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        }).start();
    }
    /**
     * Handles only the UI and polling. The caller sends the manual value to the camera, as the
     * auto button does before calling this.
     */
    private void cancelAuto(View minusBtn,ZWSeekBar seekbar,View addBtn,View autoBtn){
        get_value_flag=false;
        isAutoing=false;
        minusBtn.setEnabled(true);
        addBtn.setEnabled(true);
        seekbar.setEnabled(true);
        autoBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_gray));
    }

    /**
     * Ends polling within one sleep without writing to the camera or resetting the buttons.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        get_value_flag=false;
        isAutoing=false;
    }
}
