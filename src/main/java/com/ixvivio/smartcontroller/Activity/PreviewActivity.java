/*
 * Runs the full-screen live preview for one camera chosen by index, together with an optional
 * filter wheel, and ties the on-screen controls to the camera's settings. onCreate reads the
 * indices that startAction put in the intent, builds mZwoCamera, starts a 2 s status timer and
 * then defers mRunnable by 500 ms, which sets binning, the resolution lists, flip and the first
 * preview size once the layout has a size. Popups for settings, resolution, capture limits,
 * guiding and the wheel write the camera directly or through CameraSettingHelper, and most shared
 * state lives in the static Constants fields. EventBus messages handled in onMessageEvent drive
 * the recording and picture state, and an orientation listener rotates the controls when the
 * device is turned. onBackPressed stops the preview and closes the camera on a worker thread
 * before the activity finishes.
 */
package com.ixvivio.smartcontroller.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jaouan.compoundlayout.RadioLayout;
import com.jaouan.compoundlayout.RadioLayoutGroup;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.kyleduo.switchbutton.SwitchButton;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.xw.repo.BubbleSeekBar;
import com.norsarex.ASICameraProperty;
import com.norsarex.ASICameraResolution;
import com.norsarex.ASIConstants;
import com.norsarex.ASIConstants.ASI_CONTROL_TYPE;
import com.norsarex.ASIConstants.ASI_ERROR_CODE;
import com.norsarex.ASIControlCap;
import com.norsarex.ASIPosition;
import com.norsarex.ASIROIFormat;
import com.norsarex.ASIReturnType;
import com.norsarex.ASIUSBManager;
import com.norsarex.ZwoCamera;
import com.ixvivio.efw.EFW;
import com.ixvivio.smartcontroller.Adapter.LimitAdapter;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.EFWAdapter;
import com.ixvivio.smartcontroller.Entity.ImageTool;
import com.ixvivio.smartcontroller.Entity.MP4Writer4;
import com.ixvivio.smartcontroller.Entity.MessageEvent;
import com.ixvivio.smartcontroller.Entity.ResolutionAdapter;
import com.ixvivio.smartcontroller.Entity.ResolutionUtil;
import com.ixvivio.smartcontroller.Entity.RtmpWriter;
import com.ixvivio.smartcontroller.Interface.ControlListener;
import com.ixvivio.smartcontroller.Interface.GetFrameListener;
import com.ixvivio.smartcontroller.Interface.ROIMoveListener;
import com.ixvivio.smartcontroller.MyApplication;
import com.ixvivio.smartcontroller.OpenGL.CameraGLSurfaceViewPlus;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.UI.AdjustControlView;
import com.ixvivio.smartcontroller.UI.AdjustControlViewV2;
import com.ixvivio.smartcontroller.UI.AdjustExposureControlView;
import com.ixvivio.smartcontroller.UI.FrameCountDownView;
import com.ixvivio.smartcontroller.UI.HistSurfaceViewPlus;
import com.ixvivio.smartcontroller.UI.MessageToaster;
import com.ixvivio.smartcontroller.UI.MySwitch;
import com.ixvivio.smartcontroller.UI.ObservableScrollView;
import com.ixvivio.smartcontroller.UI.ROIView;
import com.ixvivio.smartcontroller.UI.scaleruler.view.VerticalSlideView;
import com.ixvivio.smartcontroller.codec.utils.ClickUtils;
import com.ixvivio.smartcontroller.utils.LogUtil;
import com.ixvivio.smartcontroller.utils.StorageUtils;
import com.ixvivio.smartcontroller.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.shape.RectLightShape;

public class PreviewActivity extends AppCompatActivity implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Sticky immersive mode with both the navigation bar and the status bar hidden. The system can
     * bring the bars back, so setFullScreen reapplies this on every toggle, on resume and when the
     * window loses focus, and the permission dialog applies it to its own window.
     */
    public static final int FULL_SCREEN_OPTION = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    private static final String TAG = "PreviewActivity";
    @BindView(R.id.fullscreen_content)
    View mContentView;
    @BindView(R.id.horizon_slideview)
    VerticalSlideView verticalSlideView;
    @BindView(R.id.slide_add_btn)
    View slideAddBtn;
    @BindView(R.id.slide_minus_btn)
    View slideMinusBtn;
    @BindView(R.id.reticle_view)
    View reticleView;
    @BindView(R.id.surfaceview)
    CameraGLSurfaceViewPlus surfaceview;
    @BindView(R.id.frame_progress_view)
    FrameCountDownView frameCountDownView;
    @BindView(R.id.ctrl_ll)
    LinearLayout ctrlLayout;
    @BindView(R.id.histSurfaceView)
    HistSurfaceViewPlus histSurfaceview;
    @BindView(R.id.bottom_control_layout)
    View bottomControlLayout;
    @BindView(R.id.left_control_layout)
    View leftControlLayout;
    @BindView(R.id.top_control_layout)
    View topControlLayout;
    @BindView(R.id.right_control_container)
    View rightControlLayout;
    @BindView(R.id.setting_btn)
    View settingBtn;
    @BindView(R.id.mode_resolution_layout)
    View modeLayout;
    @BindView(R.id.tiaojie_layout)
    View tiaojieLayout;
    @BindView(R.id.take_video_btn)
    ImageButton takeVideoBtn;
    @BindView(R.id.take_pic_btn)
    ImageButton takePicBtn;
    @BindView(R.id.resolution_recylerview)
    RecyclerView resolutionRV;
    @BindView(R.id.histViewContainer)
    View histViewContainer;
    @BindView(R.id.histBtn)
    ImageButton histBtn;
    @BindView(R.id.openFileBtn)
    ImageButton openFileBtn;
    @BindView(R.id.shareBtn)
    ImageButton shareBtn;
    @BindView(R.id.topLayout)
    View topLayout;
    @BindView(R.id.fps)
    TextView fps;
    @BindView(R.id.temp)
    TextView temp;
    @BindView(R.id.slide_view_parent)
    View slideViewParent;
    @BindView(R.id.video_mode_btn)
    ImageButton videoModeBtn;
    @BindView(R.id.picture_mode_btn)
    ImageButton picModeBtn;
    @BindView(R.id.resolution)
    TextView resolutionTv;
    @BindView(R.id.recording_time_tv)
    TextView recordingTimeTextView;
    @BindView(R.id.recording_indicator)
    View recordingIndicator;
    @BindView(R.id.total_space)
    TextView totalSpaceTv;
    @BindView(R.id.available_space)
    TextView availableSpaceTv;
    @BindView(R.id.recording_progress_ll)
    View recordingLayout;
    @BindView(R.id.switchLayoutBtn)
    ImageButton switchLayoutBtn;
    @BindView(R.id.pic_view)
    ImageButton picView;

    /**
     * Request code for the screen capture consent that requestLive asks for; onActivityResult
     * matches it to turn the result into a MediaProjection and start doLive.
     */
    public static final int RECORD_REQUEST_CODE = 91;

    View decorView;
    /**
     * True while the side, top and right panels are shown. showUI and hideUI set it before their
     * animation starts rather than when it ends, so a second tap during an animation already
     * reverses it; updateOrientation also reads it to choose where the bottom layout rests.
     */
    private boolean mVisible = true;
    /**
     * Action string that mUsbReceiver treats as the outcome of a USB permission request for the
     * filter wheel.
     */
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Handles two kinds of broadcast. A permission result opens the filter wheel when the grant is
     * for the product and vendor ID pair checked below; a media mount or unmount rescans storage
     * so Constants.outPath follows the card coming and going.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.e(action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // Only a grant for this one product and vendor ID pair opens efw;
                            // grants for any other USB device fall through without effect.
                            if (device.getProductId() == 0x1f01 && device.getVendorId() == 0x3c3) {
                                efw.open();
                            }
                        }
                    } else {
                        toast("EFW has no permission");
                    }
                }
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                // Recomputes the internal and card paths and falls back to internal storage if the
                // card chosen for saving has gone.
                scanStorage();
            }
        }
    };

    private final Handler mHideHandler = new Handler();
    /**
     * Indices taken from the launching intent; -1 is the default when an extra is missing, and a
     * selectEFWID of -1 removes the wheel button in onCreate.
     */
    private int selectCamID = -1, selectEFWID = -1;
    private ZwoCamera mZwoCamera;
    /**
     * The status timer task keeps polling only while this is true; once it reads false the task
     * cancels itself on its next run.
     */
    private boolean fpsFlag = true;
    /**
     * Last camera temperature in degrees as shown on screen. It is a one-element array so the
     * status timer and the adjust popup's own refresh timer, both anonymous classes, read and
     * write the same value.
     */
    final float currentTemp[] = {0};
    private Timer timer;
    private KProgressHUD progressHUD;
    private SoundPool soundPool;
    private int pictureSoundId, recordStartSoundId, recordEndSoundId;
    /**
     * The six sliders in ctrlLayout built by initView. selectedView is the one bound to
     * verticalSlideView now, and preSelectedView is the one that was bound by the tap before,
     * which is how a second tap on the same slider is detected.
     */
    AdjustControlViewV2 wbrView, wbbView, brightnessView, gammaView, gainView, expView;
    List<AdjustControlViewV2> controlViews;
    AdjustControlViewV2 selectedView, preSelectedView;
    /**
     * Both lists stay null until mRunnable fills them from the camera's maximum size, so
     * showResolutions checks resolutions before use.
     */
    List<ASICameraResolution> resolutions = null;
    List<CamcorderProfile> camcorderProfileList = null;
    private ResolutionAdapter adapter;
    private Handler mHandler = new Handler();
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_PERMISSION_SETTING = 2;
    /**
     * Set by mRunnable from the camera's bin list; commonSetting hides the bin 3 and bin 4 options
     * when these are false and a saved bin the camera cannot do is reset to the first option.
     */
    boolean supportBin3 = false, supportBin4 = false;
    int i = 0;

    private EFW efw;

    private PowerManager.WakeLock wakeLock;
    private PopupWindow roiViewPopupWindow, commonSettingPopupWindow, st4PopupWindow, videoLimitPopupWindown;
    private HighLight mHightLight;
    private ROIMoveListener roiMoveListener;
    public ROIView roiView;

    /**
     * True only when the permission is currently granted to this app.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Chooses among three paths for write access. The very first time it asks directly; after that
     * it asks again only if the platform says a rationale applies, and otherwise shows a dialog
     * whose positive button opens this app's system settings page so the user can grant it there.
     */
    public static void verifyStoragePermissions(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user blocks further prompts, so this saved flag is what tells those two
            // cases apart.
            if (!CameraSettingHelper.getAlreadyRequestPermission()) {
                CameraSettingHelper.setAlreadyRequestPermission(true);
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
            } else {
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (shouldShow) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getResources().getString(R.string.permisson_denied));
                    builder.setMessage(activity.getResources().getString(R.string.permisson_missing));
                    builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
                    builder.setPositiveButton(activity.getResources().getString(R.string.setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // The dialog window is made non-focusable before it is shown so showing it
                    // does not pull the system bars back over the immersive preview.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    // Applies the same immersive flags to the dialog's own window, which does not
                    // inherit them from the activity.
                    dialog.getWindow().getDecorView().setSystemUiVisibility(PreviewActivity.FULL_SCREEN_OPTION);
                    // Focus is given back once the window exists, so the dialog's buttons still
                    // take taps.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        }
    }

    public void showRationale(String permission, String rationale) {
    }

    /**
     * Switches to video mode by showing the video shutter and hiding the picture one.
     * showQuickCapture later tells the modes apart only by takePicBtn's visibility, so that
     * visibility is the mode state. Storage space is refreshed because it is shown alongside
     * recording.
     */
    @OnClick(R.id.video_mode_btn)
    void toVideoMode() {
        videoModeBtn.setBackgroundResource(R.drawable.vidicon_yellow);
        picModeBtn.setBackgroundResource(R.drawable.camera_white);
        picView.setBackgroundResource(R.drawable.vidicon_white);
        takePicBtn.setVisibility(View.INVISIBLE);
        takeVideoBtn.setVisibility(View.VISIBLE);
        updateStorageSpace();
    }

    /**
     * Switches back to picture mode; the visible takePicBtn is what makes showQuickCapture open
     * the picture limit popup.
     */
    @OnClick(R.id.picture_mode_btn)
    void toPicMode() {
        videoModeBtn.setBackgroundResource(R.drawable.vidicon_white);
        picModeBtn.setBackgroundResource(R.drawable.camera_yellow);
        picView.setBackgroundResource(R.drawable.camera_white);
        takePicBtn.setVisibility(View.VISIBLE);
        takeVideoBtn.setVisibility(View.INVISIBLE);
    }

    private String[] allFiles;

    /**
     * Classifies every mounted volume: a non-removable emulated one becomes Constants.selfPath and
     * a removable non-emulated one becomes Constants.outPath. outPath is cleared first so a card
     * that has gone is forgotten, while selfPath keeps its last value if no internal volume is
     * found. With two volumes of the same kind the later one in the list wins.
     */
    private void scanStorage() {
        ArrayList<StorageUtils.Volume> list_volume = StorageUtils.getVolume(this);
        Constants.outPath = null;
        if (list_volume.size() != 0) {
            for (int i = 0; i < list_volume.size(); i++) {
                String path = list_volume.get(i).getPath();
                boolean removable = list_volume.get(i).isRemovable();
                boolean isEmulated = list_volume.get(i).isEmulated();
                String state = list_volume.get(i).getState();
                if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) && !removable && isEmulated) {
                    Constants.selfPath = path;
                } else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) && removable && !isEmulated) {
                    Constants.outPath = path;
                }
            }
        }
        // If saving to the card was chosen but no card is mounted now, the choice is switched to
        // internal storage and saved, and both the save folder and the path used for space figures
        // move there.
        if (CameraSettingHelper.getIsSaveToSDCard() && Constants.outPath == null) {
            CameraSettingHelper.setIsSaveToSDCard(false);
            Constants.savePath = Constants.selfPath + Constants.detailPathOnLocal;

            Constants.selectedPath = Constants.selfPath;
        }
    }

    /**
     * Order matters here: setContentView must come before ButterKnife.bind, bound views are used
     * only after bind, and mZwoCamera must exist before initView and the status timer use it. Work
     * that needs measured views is left to mRunnable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        setContentView(R.layout.activity_preview);
        // Starts in the landscape layout; updateOrientation switches this to vertical when the
        // device is turned and the animations, toasts and settings popup read it.
        Constants.mp4Orientation = MP4Writer4.ORIENTATION_HORIZONTAL;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });
        setFullScreen();
        // Ten density-independent pixels in device pixels, kept in Constants for other views to
        // use.
        Constants.dx = Utils.Dp2Px(this, 10);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: URI, and a filter with a data scheme only matches
        // intents that have data, so the scheme is needed for them.
        filter.addDataScheme("file");
        registerReceiver(mUsbReceiver, filter);
        // The permission broadcast carries no data, so it needs a filter without the scheme.
        registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));

        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
        // startAction is the launcher that puts these two extras in, and the camera object is
        // built from the camera index before any view asks for it.
        Intent intent = getIntent();
        if (intent != null) {
            selectCamID = intent.getIntExtra("selectCamID", -1);
            selectEFWID = intent.getIntExtra("selectEFWID", -1);
            mZwoCamera = new ZwoCamera(selectCamID);
        }
        // No wheel was chosen, so its control button is removed from the layout.
        if (selectEFWID == -1) {
            findViewById(R.id.efwControlBtn).setVisibility(View.GONE);
        } else {
            // Opened now when permission is there, otherwise by mUsbReceiver on the grant.
            efw = new EFW(this, EFW.getEfwDeviceList().get(selectEFWID));
            if (efw.hasPermission()) {
                efw.open();
            } else {
                efw.requestPermission();
            }
        }

        // Called for each new frame, possibly off the UI thread, so the countdown view is
        // restarted through runOnUiThread with -1, unlike the timer below, which passes the
        // exposure value.
        surfaceview.dataManager.setGetFrameListener(new GetFrameListener() {
            @Override
            public void onGetFrame() {
                PreviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frameCountDownView.start(-1);
                    }
                });
            }
        });

        histSurfaceview.setBackgroundResource(android.R.color.transparent);
        // A tap on the preview surface shows or hides the panels, the same as a tap on the content
        // view.
        surfaceview.setControlListener(new ControlListener() {
            @Override
            public void onClick() {
                toggle();
            }
        });
        // Relays the ROI start position from the preview to roiView, which exists only after the
        // first SHOW_ROI_VIEW_EVENT.
        surfaceview.setROIMoveListenner(new ROIMoveListener() {
            @Override
            public void onMove(int startX, int startY) {
                if (roiView != null) {
                    roiView.setStartPos(startX, startY);
                }
            }
        });
        // The histogram reads from the same DataManager as the preview, so both reflect the same
        // frames.
        histSurfaceview.setDataManager(surfaceview.dataManager);
        // A timer left from an earlier run is stopped so two status tasks never poll the camera
        // together.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Last exposure handed to the countdown. The countdown is restarted only when the exposure
        // changes, so an unchanged exposure does not restart it every two seconds.
        final long oldExposreTime[] = {0};
        // First run after 510 ms, then every 2000 ms on the Timer's own thread; camera queries
        // happen on that thread and every view update goes through runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (fpsFlag) {
                    ASIReturnType getControlValue = mZwoCamera.getControlValue(ASI_CONTROL_TYPE.ASI_TEMPERATURE);
                    if (getControlValue != null && getControlValue.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                        // The raw temperature is divided by ten: a reading of 253 becomes 25.3 and
                        // is shown as "25.3℃", and the same value is copied to
                        // Constants.cameraTemp for other code.
                        long tempVal = getControlValue.getExtraLongVal1();
                        currentTemp[0] = tempVal / 10.0f;
                        Constants.cameraTemp = currentTemp[0];
                        PreviewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                temp.setText(currentTemp[0] + "℃");
                            }
                        });
                    }
                    getControlValue = mZwoCamera.getControlValue(ASI_CONTROL_TYPE.ASI_EXPOSURE);
                    // Only a successful read changes anything; a null result or an error code
                    // leaves the countdown as it was.
                    if (getControlValue != null && getControlValue.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                        long tempVal = getControlValue.getExtraLongVal1();
                        // The undivided reading is kept here before the unit scaling below, so the
                        // countdown always gets the raw value.
                        final long finalTempVal = tempVal;
                        String unit;
                        if (tempVal >= 1000000) {
                            unit = "s";
                            tempVal /= 1000000;
                        } else if (tempVal >= 1000) {
                            unit = "ms";
                            tempVal /= 1000;
                        } else {
                            unit = "us";
                        }
                        final String s = (tempVal + unit);
                        PreviewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, where oldExposreTime is read and written,
                                // so the comparison and update cannot interleave with another UI
                                // post.
                                if (oldExposreTime[0] != finalTempVal) {
                                    oldExposreTime[0] = finalTempVal;
                                    frameCountDownView.start(finalTempVal);
                                }
                            }
                        });
                    }
                    PreviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The frame rate comes from the DataManager's own counter and is
                            // refreshed every timer tick.
                            fps.setText(surfaceview.dataManager.getDataFps() + "f/s");
                        }
                    });
                } else {
                    // Cancels only this task; the Timer itself is cancelled in onDestroy.
                    this.cancel();
                }
            }
        }, 510, 2000);

        // pictureSoundId plays on picture capture, recordStartSoundId when recording starts, and
        // recordEndSoundId when it ends.
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
        // The three sounds are loaded once; onMessageEvent plays them by these ids at full volume.
        pictureSoundId = soundPool.load(this, R.raw.camera_fast_burst, 0);
        recordStartSoundId = soundPool.load(this, R.raw.video_record_start, 0);
        recordEndSoundId = soundPool.load(this, R.raw.video_record_end, 0);
        // Starts the write permission flow early so the first capture does not have to.
        PreviewActivity.this.verifyStoragePermissions(PreviewActivity.this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim wake lock held for the whole life of the activity and released in onDestroy,
        // alongside FLAG_KEEP_SCREEN_ON set above.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TAG");
        wakeLock.acquire();
        // Sets the storage paths before anything shows free space or saves a file.
        scanStorage();

        initView();
        // Every touch on the larger parent area is forwarded to the slider and consumed, so the
        // slider can be dragged from anywhere in that area.
        slideViewParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                verticalSlideView.onTouchEvent(event);
                return true;
            }
        });
        // Delayed so the layout has been measured by the time mRunnable reads topLayout's size and
        // starts the preview.
        mHandler.postDelayed(mRunnable, 500);

    }

    /**
     * Builds the six control sliders, each tied to one camera control, and adds them to
     * ctrlLayout. All of them share the single verticalSlideView: a tap binds it to that slider
     * alone. Ends by selecting exposure so the slide view has an owner from the start.
     */
    private void initView() {
        // Passes the camera and its property to the slider class once for all the instances built
        // below.
        AdjustControlViewV2.setCamera(mZwoCamera, Constants.property);
        controlViews = new ArrayList<>();
        wbrView = new AdjustControlViewV2(this, "WB(R)", ASI_CONTROL_TYPE.ASI_WB_R);
        wbbView = new AdjustControlViewV2(this, "WB(B)", ASI_CONTROL_TYPE.ASI_WB_B);
        brightnessView = new AdjustControlViewV2(this, "Offset", ASI_CONTROL_TYPE.ASI_BRIGHTNESS);
        gammaView = new AdjustControlViewV2(this, "Gamma", ASI_CONTROL_TYPE.ASI_GAMMA);
        gainView = new AdjustControlViewV2(this, "Gain", ASI_CONTROL_TYPE.ASI_GAIN);
        expView = new AdjustControlViewV2(this, "EXP", ASI_CONTROL_TYPE.ASI_EXPOSURE);

        controlViews.add(wbrView);
        controlViews.add(wbbView);
        controlViews.add(brightnessView);
        controlViews.add(gammaView);
        controlViews.add(gainView);
        controlViews.add(expView);

        // One LayoutParams with weight 1 is shared by all six, so they split ctrlLayout's space
        // evenly along its orientation.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
        for (final AdjustControlViewV2 controlView : controlViews) {
            controlView.setLayoutParams(params);
            controlView.setAdjustControlViewV2Listener(new AdjustControlViewV2.AdjustControlViewV2Listener() {
                @Override
                public void onClick(View v, float nowValue, long maxVal, long minVal) {
                    for (AdjustControlViewV2 view : controlViews) {
                        view.setIndicatorVisibility(View.INVISIBLE);
                        view.unbindSlideView();
                    }
                    controlView.setIndicatorVisibility(View.VISIBLE);
                    controlView.bindSlideView(verticalSlideView);
                    selectedView = controlView;

                    // Auto mode is switched only when the same slider is tapped twice in a row:
                    // the first tap selects it, the second flips its auto state. The two white
                    // balance sliders are always switched together so one never stays in auto
                    // while the other does not.
                    if (controlView.isSupportAuto()) {
                        if (controlView.isAutoing()) {
                            if (preSelectedView == selectedView) {
                                if (controlView.getControlType() == ASI_CONTROL_TYPE.ASI_WB_B
                                        || controlView.getControlType() == ASI_CONTROL_TYPE.ASI_WB_R) {
                                    wbrView.cancelAuto();
                                    wbbView.cancelAuto();
                                } else {
                                    controlView.cancelAuto();
                                }
                            }
                        } else {
                            if (preSelectedView == selectedView) {
                                if (controlView.getControlType() == ASI_CONTROL_TYPE.ASI_WB_B
                                        || controlView.getControlType() == ASI_CONTROL_TYPE.ASI_WB_R) {
                                    wbrView.setAuto();
                                    wbbView.setAuto();
                                } else {
                                    controlView.setAuto();
                                }
                            }
                        }
                    }
                    // Updated only after the check above, so that comparison always sees the
                    // previous tap.
                    preSelectedView = controlView;

                    // Each selection installs a new listener in place of the old one, so slider
                    // movement always goes to the most recently selected control.
                    PreviewActivity.this.verticalSlideView.setValueChangeListener(new VerticalSlideView.OnValueChangeListener() {
                        @Override
                        public void onValueChange(float value) {
                            // Moving either white balance value by hand takes both white balance
                            // controls out of auto.
                            if (controlView.getControlType() == ASI_CONTROL_TYPE.ASI_WB_B
                                    || controlView.getControlType() == ASI_CONTROL_TYPE.ASI_WB_R) {
                                wbrView.cancelAuto();
                                wbbView.cancelAuto();
                            }
                            // Exposure is scaled by the slider's unit prefix, so the value shown
                            // in the chosen unit becomes the raw camera value; the cast to long
                            // happens before the multiply, so 20.7 with a prefix of 1000 is sent
                            // as 20000.
                            int pre = 1;
                            if (controlView.getControlType() == ASI_CONTROL_TYPE.ASI_EXPOSURE) {
                                pre = controlView.getUnitPrefix();
                            }
                            // Gamma is passed to ImageTool.setGamma instead of the camera; every
                            // other control goes to the camera.
                            if (controlView.getControlType() == ASI_CONTROL_TYPE.ASI_GAMMA) {
                                ImageTool.setGamma((int)value);
                            } else {
                                mZwoCamera.setControlValue(controlView.getControlType(), (long) value * pre, 0);
                            }
                            controlView.setVal((int) value);
                        }
                    });
                    // Loads the slider's range and current value after the listener is in place.
                    verticalSlideView.initViewParam(nowValue, maxVal, minVal);
                }
            });
            ctrlLayout.addView(controlView);

        }

        // The plus and minus buttons move the bound slider by one step in its own units.
        slideAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verticalSlideView.setValue(verticalSlideView.getValue() + 1);
            }
        });
        slideMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verticalSlideView.setValue(verticalSlideView.getValue() - 1);
            }
        });
        // Selects exposure at start; because preSelectedView is still null here, this first
        // selection never toggles auto.
        expView.performClick();
    }

    /**
     * Runs once, 500 ms after onCreate, on the main thread. It shows the first-run guide, reads
     * which bins the camera supports, builds the resolution and recording profile lists, records
     * the screen size, applies the saved flip and starts the preview at a default size.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The guide is shown while the saved flag is false and the flag is then set, so it
            // appears once until that setting is cleared.
            if (!CameraSettingHelper.getIsFirstTime()) {
                showNextKnownTipView();
                CameraSettingHelper.setIsFirstTime(true);
            }
            int[] bins = Constants.property.getSupportBins();
            // A zero ends the bin list and anything after it is skipped: for {1, 2, 4, 0, 0} only
            // supportBin4 becomes true.
            for (int bin : bins) {
                if (bin == 0) {
                    break;
                }
                if (bin == 3) {
                    supportBin3 = true;
                }
                if (bin == 4) {
                    supportBin4 = true;
                }
            }

            //检查是否支持3和4
            int preBin = CameraSettingHelper.getBin();
            // The saved bin is an index into the bin options, where 2 stands for bin 3 and 3 for
            // bin 4 (see binIDs in commonSetting), so an index the camera cannot do is reset to 0.
            if ((preBin == 2 && !supportBin3) || (preBin == 3 && !supportBin4)) {
                CameraSettingHelper.setBin(0);
            }

            surfaceview.checkRunning();

            resolutions = ASICameraResolution.getResolutions((int) Constants.property.getMaxWidth(), (int) Constants.property.getMaxHeight());
            // Posting defers building the list view until this runnable has returned, on the same
            // main thread.
            resolutionTv.post(new Runnable() {
                @Override
                public void run() {
                    initResolutions();
                }
            });
            // The preview starts at the camera's maximum size unless 1920x1080 is in the list, in
            // which case that size is used instead.
            int initWidth = (int) Constants.property.getMaxWidth();
            int initHeight = (int) Constants.property.getMaxHeight();
            for (ASICameraResolution resolution : resolutions) {
                if (resolution.getWidth() == 1920 && resolution.getHeight() == 1080) {
                    initWidth = 1920;
                    initHeight = 1080;
                    break;
                }
            }
            // The first supported recording profile becomes the default; if there is none,
            // Constants.profile keeps whatever value it had.
            camcorderProfileList = ResolutionUtil.getSupportResolution((int) Constants.property.getMaxWidth(), (int) Constants.property.getMaxHeight());
            if (camcorderProfileList.size() > 0) {
                Constants.profile = camcorderProfileList.get(0);
            }
            // topLayout has been measured by now thanks to the delay; these sizes feed the
            // rotation offsets and popup placement, and enableSensorRunnable fills them again if
            // they are still zero.
            Constants.screenWidth = topLayout.getWidth();
            Constants.screenHeight = topLayout.getHeight();

            Constants.needFlipHoriz = CameraSettingHelper.getFlipHorizontal();
            Constants.needFlipVertical = CameraSettingHelper.getFlipVertical();
            // The flip value adds 1 for horizontal and 2 for vertical, so both flips give 3 and
            // neither gives 0; the settings switches use the same formula.
            mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_FLIP, (Constants.needFlipHoriz ? 1 : 0)
                    + (Constants.needFlipVertical ? 2 : 0), 0);
            // The camera is handed to the surface before the first changeResolution, which starts
            // the preview at the chosen size.
            surfaceview.setCamera(mZwoCamera, Constants.property);
            surfaceview.changeResolution(initWidth, initHeight);
        }
    };

    private static final int SELECT_FILE = 1;
    private static final String FILE_TYPE = "image/*";

    /**
     * Turns the resolution list into "WxH" strings and feeds them to the adapter, marking
     * 1920x1080 as selected if present and the first row otherwise. A tap parses the string back
     * into numbers, changes the preview size and switches the panel back.
     */
    private void initResolutions() {
        if (resolutions != null) {
            String resolutionStr = "";
            int defaltPosition = 0;
            for (int i = 0; i < resolutions.size(); i++) {
                int width = resolutions.get(i).getWidth();
                int height = resolutions.get(i).getHeight();
                if (width == 1920 && height == 1080) {
                    defaltPosition = i;
                }
                // For two entries this builds "1920X1080,1280X720,", and split drops the trailing
                // empty piece, giving two strings.
                resolutionStr += width + "X" + height + ",";
            }
            final String[] resolutionArr = resolutionStr.split(",");
            resolutionRV.setLayoutManager(new LinearLayoutManager(PreviewActivity.this));
            adapter = new ResolutionAdapter(resolutionArr);
            adapter.setOnItemClickListener(new ResolutionAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    String resolu = resolutionArr[position];
                    LogUtil.d(resolu);
                    // "1920X1080" splits into "1920" and "1080", which become the new preview
                    // width and height.
                    String[] w_h = resolu.split("X");
                    int w = Integer.parseInt(w_h[0]);
                    int h = Integer.parseInt(w_h[1]);
                    surfaceview.changeResolution(w, h);
                    adapter.setSelectPosition(position);
                    adapter.notifyDataSetChanged();
                    // Same as a user tap on the switch button, bringing the adjustment panel back
                    // after a size is picked.
                    switchLayoutBtn.performClick();
                }
            });
            resolutionRV.setAdapter(adapter);
            adapter.setSelectPosition(defaltPosition);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * False while the adjustment panel shows, which is the starting state; each call to
     * switchLayout flips it.
     */
    private boolean layoutSwitchFlag;

    /**
     * Shows one of the two bottom panels at a time, the adjustment sliders or the mode and
     * resolution list, and changes the arrow icon on the button that was tapped.
     */
    public void switchLayout(View v) {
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

    /**
     * Full screen is reapplied first because the tap that got here may also have revealed the
     * system bars.
     */
    private synchronized void toggle() {
        setFullScreen();
        if (mVisible) {
            hideUI();
        } else {
            showUI();
        }
    }

    private AnimatorSet showAnimSet;
    private AnimatorSet hideAnimSet;

    /**
     * Fades the panels in and slides them back to their resting place over 500 ms. In the
     * landscape layout the top panel drops down; in the rotated layout the top and bottom panels
     * slide along X instead, because they are turned by -90 degrees, and their end values match
     * the positions updateOrientation gives them.
     */
    private synchronized void showUI() {
        mVisible = true;
        int duration = 500;

        showAnimSet = new AnimatorSet();

        // The left panel comes in from one width off to the left and the right panel from one
        // width off to the right, both ending at zero translation.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(leftControlLayout, "alpha", 0.0f, 1.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(leftControlLayout, "translationX", -leftControlLayout.getWidth(), 0);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(rightControlLayout, "alpha", 0.0f, 1.0f);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(rightControlLayout, "translationX", rightControlLayout.getWidth(), 0);
        ObjectAnimator animator5;
        ObjectAnimator animator6;
        ObjectAnimator animator7 = null;
        if (Constants.mp4Orientation == MP4Writer4.ORIENTATION_HORIZONTAL) {
            LogUtil.e("showUIORIENTATION_HORIZONTAL");
            animator5 = ObjectAnimator.ofFloat(topControlLayout, "alpha", 0.0f, 1.0f);
            animator6 = ObjectAnimator.ofFloat(topControlLayout, "translationY", -topControlLayout.getHeight(), 0);
        } else {
            LogUtil.e("showUIORIENTATION_vert");
            animator5 = ObjectAnimator.ofFloat(topControlLayout, "alpha", 0.0f, 1.0f);
            // The end value is the X translation updateOrientation gives the rotated top panel;
            // the start is further left by the panel's height plus its top, so it begins off
            // screen.
            animator6 = ObjectAnimator.ofFloat(topControlLayout, "translationX", (float) (-(topControlLayout.getLeft() + 0.5 * topControlLayout.getWidth() - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight()) - topControlLayout.getHeight() - topControlLayout.getTop())
                    , (float) -(topControlLayout.getLeft() + 0.5 * topControlLayout.getWidth() - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight()));
            // The end value is the resting X translation of the rotated bottom panel from
            // updateOrientation; the start adds the right panel's width so it slides in beside it.
            // Only the rotated layout moves this panel.
            animator7 = ObjectAnimator.ofFloat(bottomControlLayout, "translationX",
                    (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight)) + rightControlLayout.getWidth()
                    , (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight)));
        }

        AnimatorSet.Builder builder = showAnimSet.play(animator1);
        builder.with(animator2).with(animator3).with(animator4).with(animator5).with(animator6);
        if (animator7 != null) {
            builder.with(animator7);
        }
        showAnimSet.setDuration(duration);
        // The panels are made visible here, while still transparent, so they can be seen as the
        // fade runs.
        showAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                // leftControlLayout, topControlLayout, rightControlLayout and settingBtn are made
                // visible when the animation starts, because hideUI leaves them GONE and a GONE view
                // does not draw while fading in.
                leftControlLayout.setVisibility(View.VISIBLE);
                topControlLayout.setVisibility(View.VISIBLE);
                rightControlLayout.setVisibility(View.VISIBLE);
                settingBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimSet.start();

    }

    /**
     * Mirror of showUI: fades and slides the same panels out over 500 ms using the same offsets,
     * then takes them out of the layout.
     */
    private synchronized void hideUI() {
        mVisible = false;
        int duration = 500;

        hideAnimSet = new AnimatorSet();

        // The left panel leaves by its own width to the left and the right panel by its own width
        // to the right.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(leftControlLayout, "alpha", 1f, 0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(leftControlLayout, "translationX", 0, -leftControlLayout.getWidth());
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(rightControlLayout, "alpha", 1f, 0f);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(rightControlLayout, "translationX", 0, rightControlLayout.getWidth());
        ObjectAnimator animator5;
        ObjectAnimator animator6;
        ObjectAnimator animator7 = null;

        if (Constants.mp4Orientation == MP4Writer4.ORIENTATION_HORIZONTAL) {
            animator5 = ObjectAnimator.ofFloat(topControlLayout, "alpha", 1f, 0f);
            animator6 = ObjectAnimator.ofFloat(topControlLayout, "translationY", 0, -topControlLayout.getHeight());
            LogUtil.e("hideUIORIENTATION_HORIZONTAL");
        } else {
            LogUtil.e("hideUIORIENTATION_Vertical");

            animator5 = ObjectAnimator.ofFloat(topControlLayout, "alpha", 1f, 0f);
            // Starts from the resting X translation of the rotated top panel and moves it off
            // screen by its height plus its top, the reverse of showUI.
            animator6 = ObjectAnimator.ofFloat(topControlLayout, "translationX", (float) (-(topControlLayout.getLeft() + 0.5 * topControlLayout.getWidth() - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight()))
                    , (float) (-(topControlLayout.getLeft() + 0.5 * topControlLayout.getWidth() - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight()) - topControlLayout.getHeight() - topControlLayout.getTop()));
            animator7 = ObjectAnimator.ofFloat(bottomControlLayout, "translationX",
                    (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight)),
                    (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight)) + rightControlLayout.getWidth());
        }


        AnimatorSet.Builder builder = hideAnimSet.play(animator1);
        builder.with(animator2).with(animator3).with(animator4).with(animator5).with(animator6);
        if (animator7 != null) {
            builder.with(animator7);
        }
        hideAnimSet.setDuration(duration);
        hideAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE at the end also stops the hidden panels from taking touches.
                leftControlLayout.setVisibility(View.GONE);
                topControlLayout.setVisibility(View.GONE);
                rightControlLayout.setVisibility(View.GONE);
                settingBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled hide also ends GONE, so panels are not left half faded and still
                // touchable.
                leftControlLayout.setVisibility(View.GONE);
                topControlLayout.setVisibility(View.GONE);
                rightControlLayout.setVisibility(View.GONE);
                settingBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnimSet.start();
    }

    private boolean test;

    /**
     * Alternates hide and show with its own flag, so it can disagree with mVisible if the panels
     * were also toggled another way.
     */
    public void test(View v) {
        if (test) {
            showUI();
        } else {
            hideUI();
        }
        test = !test;
    }

    private void setFullScreen() {
        View decorView = getWindow().getDecorView();
        setFullScreen(decorView);
    }

    public static void setFullScreen(View v) {
        v.setSystemUiVisibility(FULL_SCREEN_OPTION);
    }

    /**
     * Without write access no picture is taken; the permission flow starts instead and the user
     * must tap again after granting.
     */
    public void takePhoto(View v) {
        if (hasPermission(PreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            surfaceview.takeOnePicture();
        } else {
            verifyStoragePermissions(PreviewActivity.this);
        }
    }


    /**
     * Same rule as takePhoto: recording starts only once write access is granted.
     */
    public void takeVideo(View v) {
        if (hasPermission(PreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            surfaceview.takeVideo();
        } else {
            verifyStoragePermissions(PreviewActivity.this);
        }
    }

    /**
     * Picks a MIME type from the text after the last dot, matched exactly and case-sensitively:
     * "a.fits" gives application/fits, while an unlisted or upper-case extension leaves the type
     * empty. Any exception from the file opener, such as no app for the type, becomes a toast.
     */
    public void openFile(String path) {
        if (!TextUtils.isEmpty(path) && path.contains(".")) {
            String prefix = path.substring(path.lastIndexOf(".") + 1);
            String contentType = "";
            switch (prefix) {
                case "jpg":
                case "png":
                    contentType = "image/*";
                    break;
                case "mp4":
                case "avi":
                    contentType = "video/*";
                    break;
                case "fits":
                    contentType = "application/fits";
                    break;
                case "ser":
                    contentType = "application/ser";
                    break;
                case "txt":
                    contentType = "text/plain";
                    break;
            }
            try {
                com.leon.lfilepickerlibrary.utils.Utils.startActionFile(this, new File(path), contentType);
            } catch (Exception e) {
                toast(String.format("No app can open %s file", prefix));
            }
        } else {
            toast("No recent file to open");
        }

    }

    /**
     * Toasts are rotated by -90 degrees in the vertical layout so they read the same way as the
     * rotated controls.
     */
    public void toast(String msg) {
        MessageToaster.make(msg, null, null, findViewById(android.R.id.content), Constants.mp4Orientation == MP4Writer4.ORIENTATION_HORIZONTAL ? 0 : -90, Color.WHITE);

    }

    /**
     * Opens the file picker in the current save folder.
     */
    public void openAssignFolder(View v) {
        new LFilePicker()
                .withActivity(PreviewActivity.this)
                .withRequestCode(0)
                .withMode(0)
                .withTitle(getResources().getString(R.string.open_choose))
                .withPath(Constants.savePath)
                .isPortrait(true)
                .withIconStyle(0)
                .withBackIcon(0)
                .withNotFoundBooks("至少选择一个文件")

                .start();

    }

    public int getOrientation() {
        return Constants.mp4Orientation;
    }

    /**
     * Opens the same picker on the save folder in another mode and with a txt file filter.
     */
    public void share(View v) {
        new LFilePicker()
                .withActivity(PreviewActivity.this)
                .withRequestCode(0)
                .withMode(1)
                .withTitle(getResources().getString(R.string.open_choose))
                .isPortrait(true)
                .withPath(Constants.savePath)
                .withIconStyle(0)
                .withFileFilter(new String[]{"txt"})
                .withBackIcon(0)
                .withNotFoundBooks("至少选择一个文件")
                .start();
    }

    /**
     * Flips the global test RTMP flag; nothing else here reads it.
     */
    public void changeRtmpADDR(View v) {
        Constants.testRtmp = !Constants.testRtmp;
    }


    private MediaScannerConnection conn;
    private String SCAN_PATH;

    /**
     * Drops any previous scanner connection before making a new one, so only one is open at a
     * time; onMediaScannerConnected then starts the scan.
     */
    private void startScanFolder() {
        Log.d("Connected", "success" + conn);

        if (conn != null) {
            conn.disconnect();
        }

        conn = new MediaScannerConnection(this, this);
        conn.connect();
    }

    /**
     * Called once the connection is up, which is the earliest point a scan can be requested.
     */
    public void onMediaScannerConnected() {
        Log.d("onMediaScannerConnected", "success" + conn);

        conn.scanFile(SCAN_PATH, FILE_TYPE);
    }

    /**
     * Opens a viewer for the scanned file when the scanner returns a URI; the finally block
     * disconnects and clears conn even if starting the viewer throws.
     */
    public void onScanCompleted(String path, Uri uri) {
        try {
            Log.d("onScanCompleted", uri + "success" + conn);

            System.out.println("URI " + uri);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        } finally {
            conn.disconnect();
            conn = null;
        }
    }

    /**
     * 根据文件的最后一个“.”之后的系统定义文件类型来判断文件的类型关系
     */
    public static String getMimeTypeFromUrl(String url) {
        String type = null;
        // MimeTypeMap gives back null for an extension it does not know, so the result can be
        // null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Log.i("MimeType", "系统定义的MIME类型为：" + type);
        return type;
    }


    /**
     * Only successful results are handled. SELECT_FILE opens the chosen image in a viewer;
     * RECORD_REQUEST_CODE turns the screen capture consent into a MediaProjection and starts
     * streaming with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILE:
                    Uri uri = data.getData();
                    Intent intent = new Intent();
                    intent.setDataAndType(uri, FILE_TYPE);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);

                    break;
                case RECORD_REQUEST_CODE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        doLive();
                    }
                    break;
            }
        }
    }


    /**
     * Launch point for this screen; the two indices travel as intent extras that onCreate reads
     * back, with -1 meaning none.
     */
    public static void startAction(Activity activity, int selectCamID, int selectEFWID) {
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra("selectCamID", selectCamID);
        intent.putExtra("selectEFWID", selectEFWID);
        activity.startActivity(intent);
    }

    /**
     * Releases what onCreate took: the receiver (one unregister call removes it for both of its
     * filters), the sounds, the preview, the status timer and the wake lock.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
        if (soundPool != null) {
            soundPool.release();
        }
        surfaceview.stopPreview();
        if (timer != null) {
            timer.cancel();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }


    /**
     * After a crop the preview no longer matches a listed size or a recording profile, so the list
     * loses its selection and the profile is cleared.
     */
    public void roiCrop(View v) {
        surfaceview.crop();
        if (adapter != null) {
            adapter.setSelectPosition(-1);
            adapter.notifyDataSetChanged();
        }
        Constants.profile = null;
    }

    /**
     * Returns the preview to the camera's maximum size and marks the first list row, which this
     * code treats as the full size.
     */
    public void toFullResolution(View v) {
        surfaceview.changeResolution((int) Constants.property.getMaxWidth(), (int) Constants.property.getMaxHeight());
        if (adapter != null) {
            adapter.setSelectPosition(0);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a popup list of resolutions where a size with a matching recording profile gets a
     * trailing "*", for example "1920X1080*". The popup's height follows the rows until it reaches
     * a cap and it is placed just above the tapped view, right-aligned to it.
     */
    public void showResolutions(View v) {
        if (resolutions == null) {
            LogUtil.d("resolutions is null");
        } else {
            String resolutionStr = "";
            for (ASICameraResolution resolution : resolutions) {
                boolean hasProfile = false;
                // The first matching profile is enough to mark a size, so the inner loop stops
                // there.
                for (final CamcorderProfile mProfile : camcorderProfileList) {
                    if (mProfile.videoFrameWidth == resolution.getWidth() && mProfile.videoFrameHeight == resolution.getHeight()) {
                        resolutionStr += resolution.getWidth() + "X" + resolution.getHeight() + "*,";
                        hasProfile = true;
                        break;
                    }
                }
                if (!hasProfile) {
                    resolutionStr += resolution.getWidth() + "X" + resolution.getHeight() + ",";
                }
            }
            final String[] resolutionArr = resolutionStr.split(",");
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(PreviewActivity.this, R.layout.listview, resolutionArr);


            final ListView listView = new ListView(PreviewActivity.this);
            listView.setVerticalScrollBarEnabled(false);
            listView.setAdapter(adapter);
            listView.setFocusable(true);

            // Measured before showing, since the list's own height is not known until it is laid
            // out.
            int popupHeight = getTotalHeightofListView(listView);

            final PopupWindow mPopupWindow = new PopupWindow(listView, Utils.percentHeightPx(0.375f), Utils.percentHeightPx(0.52f), false);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_corner_darkergray));
            LogUtil.e("poph:" + popupHeight + ";" + Utils.percentHeightPx(0.52f));
            // A shorter list lets the window wrap its content; otherwise popupHeight is capped so
            // the placement below uses the fixed height.
            if (popupHeight < Utils.percentHeightPx(0.52f)) {
                mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                popupHeight = Utils.percentHeightPx(0.52f);
            }


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String resolu = resolutionArr[position];
                    LogUtil.d(resolu);
                    String[] w_h = resolu.replace("*", "").split("X");
                    int w = Integer.parseInt(w_h[0]);
                    int h = Integer.parseInt(w_h[1]);
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    // The recording profile is cleared and then set to a profile with exactly this
                    // size, the last match winning, or left null when none matches.
                    surfaceview.changeResolution(w, h);
                    Constants.profile = null;
                    for (final CamcorderProfile mProfile : camcorderProfileList) {
                        if (mProfile.videoFrameWidth == w && mProfile.videoFrameHeight == h) {
                            Constants.profile = mProfile;
                        }
                    }
                }
            });
            // Selection by keys or similar input also changes the preview size, but unlike a tap
            // it leaves Constants.profile untouched.
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String resolu = resolutionArr[position];
                    LogUtil.d(resolu);
                    // entries with a matching recording profile carry a trailing "*"
                    String[] w_h = resolu.replace("*", "").split("X");
                    int w = Integer.parseInt(w_h[0]);
                    int h = Integer.parseInt(w_h[1]);

                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    surfaceview.changeResolution(w, h);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            int location[] = new int[2];
            v.getLocationOnScreen(location);
            // X puts the popup's right edge on the view's right edge; Y puts it above the view.
            // With the view at (1000, 900), 80 wide and 60 high, a popup 300 wide and popupHeight
            // 400 lands at (780, 440).
            mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.NO_GRAVITY, location[0] + v.getMeasuredWidth() - Utils.percentHeightPx(0.375f), location[1] - popupHeight - v.getMeasuredHeight());
            if (mPopupWindow.isShowing()) {
                LogUtil.d("iShowing");
            }
        }
    }

    /**
     * Measures every row with no size limit, adds the heights, then adds one divider between each
     * pair of rows: five rows of 40 with a divider of 1 give 204.
     */
    public static int getTotalHeightofListView(ListView listView) {

        ListAdapter mAdapter = listView.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {

            View mView = mAdapter.getView(i, null, listView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),

                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

        }

        totalHeight += listView.getDividerHeight() * (mAdapter.getCount() - 1);
        return totalHeight;
    }

    /**
     * DataManager.show_hist_flag is the real histogram state; these two methods keep the view's
     * visibility and the button icon in step with it.
     */
    public void hideHistView(View v) {
        histSurfaceview.setVisibility(View.GONE);
        v.setBackgroundResource(R.drawable.histogram);
        surfaceview.dataManager.show_hist_flag = false;
    }

    public void showHistView(View v) {
        histSurfaceview.setVisibility(View.VISIBLE);
        v.setBackgroundResource(R.drawable.histogrambg);
        surfaceview.dataManager.show_hist_flag = true;
    }

    /**
     * Flips the histogram on or off based on the DataManager flag rather than the view's
     * visibility.
     */
    public void showHist(View v) {
        if (surfaceview != null) {
            DataManager dataManager = surfaceview.dataManager;
            if (dataManager != null) {
                if (!dataManager.show_hist_flag) {
                    showHistView(v);
                } else {
                    hideHistView(v);
                }
            }
        }
    }


    /**
     * Opens a three-tab adjustment popup: image controls, auto exposure limits and, for cooled
     * cameras, the cooler. It builds seven sliders, adds a reset button for all of them and starts
     * a 500 ms timer that refreshes the shown temperature from currentTemp until the popup is
     * dismissed.
     */
    public void adjust(final View v) {
        v.setBackgroundResource(R.drawable.tiaojie);
        View view = LayoutInflater.from(this).inflate(R.layout.tiaojie, null);
        Button setDefaultBtn = (Button) view.findViewById(R.id.setDefaultBtn);
        final TextView tiaojie_image_btn = (TextView) view.findViewById(R.id.tiaojie_image_btn);
        final TextView tiaojie_autoexp_btn = (TextView) view.findViewById(R.id.tiaojie_autoexp_btn);
        final TextView tiaojie_temp_btn = (TextView) view.findViewById(R.id.tiaojie_temp_btn);
        final LinearLayout image_setting_layout = (LinearLayout) view.findViewById(R.id.image_setting);
        final LinearLayout auto_exp_setting_layout = (LinearLayout) view.findViewById(R.id.auto_exp_setting);
        final LinearLayout temp_setting_layout = (LinearLayout) view.findViewById(R.id.temp_setting);
        // Each tab button highlights itself and shows only its own settings page; the other two
        // pages are made invisible.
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

        AdjustControlView.setCamera(mZwoCamera, Constants.property);
        final List<AdjustControlView> controlViews = new ArrayList<>();
        controlViews.add(new AdjustControlView(PreviewActivity.this, "WB(R)", ASI_CONTROL_TYPE.ASI_WB_R));
        controlViews.add(new AdjustControlView(PreviewActivity.this, "WB(B)", ASI_CONTROL_TYPE.ASI_WB_B));
        controlViews.add(new AdjustControlView(PreviewActivity.this, "Brightness", ASI_CONTROL_TYPE.ASI_BRIGHTNESS));
        controlViews.add(new AdjustControlView(PreviewActivity.this, "Gamma", ASI_CONTROL_TYPE.ASI_GAMMA));

        controlViews.add(new AdjustControlView(PreviewActivity.this, "Max\nBrightness", ASI_CONTROL_TYPE.ASI_AUTO_MAX_BRIGHTNESS));
        controlViews.add(new AdjustControlView(PreviewActivity.this, "Max Gain", ASI_CONTROL_TYPE.ASI_AUTO_MAX_GAIN));
        controlViews.add(new AdjustControlView(PreviewActivity.this, "Max Exp", ASI_CONTROL_TYPE.ASI_AUTO_MAX_EXP));
        // The add order above matters: the first four sliders go to the image tab and the last
        // three to the auto exposure tab.
        for (int i = 0; i < 4; i++) {
            image_setting_layout.addView(controlViews.get(i));
        }
        for (int i = 0; i < 3; i++) {
            auto_exp_setting_layout.addView(controlViews.get(i + 4));
        }
        setDefaultBtn.setOnClickListener(new ClickUtils.OnClickListener() {
            @Override
            public void onClick(View v, int type, int pos, int child) {
                for (final AdjustControlView controlView : controlViews) {
                    controlView.setDefault();
                }
            }
        });
        //control camera cooler
        final TextView currentTempTv = (TextView) temp_setting_layout.findViewById(R.id.current_temp_val_tv);
        final TextView targetTempTv = (TextView) temp_setting_layout.findViewById(R.id.target_temp_val_tv);
        final SwitchButton coolerSwitch = (SwitchButton) temp_setting_layout.findViewById(R.id.cooler_switch);
        RelativeLayout targetTempLayout = (RelativeLayout) temp_setting_layout.findViewById(R.id.target_tem_rl);
        RelativeLayout coolerLayout = (RelativeLayout) temp_setting_layout.findViewById(R.id.cooler_rl);
        RelativeLayout antidewLayout = (RelativeLayout) temp_setting_layout.findViewById(R.id.antidew_rl);
        SwitchButton antidewSwitch = (SwitchButton) temp_setting_layout.findViewById(R.id.antidew_switch);
        antidewSwitch.setVisibility(View.GONE);
        // This local timer is separate from the status timer field and is cancelled in the popup's
        // dismiss listener.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PreviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentTempTv.setText(currentTemp[0] + "℃");
                    }
                });
            }
        }, 0, 500);


        // Only a cooled camera gets the cooler tab; the switch starts from the camera's on or off
        // state and the text from its target temperature.
        if (Constants.property != null && Constants.property.getIsCoolerCam() == 1) {
            ASIReturnType getControlValue = mZwoCamera.getControlValue(ASI_CONTROL_TYPE.ASI_COOLER_ON);
            if (getControlValue != null && getControlValue.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                if (getControlValue.getExtraLongVal1() == 1) {
                    coolerSwitch.setChecked(true);
                }
            }
            getControlValue = mZwoCamera.getControlValue(ASI_CONTROL_TYPE.ASI_TARGET_TEMP);
            if (getControlValue != null && getControlValue.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                long target = getControlValue.getExtraLongVal1();
                LogUtil.d("get target temp" + target);

                targetTempTv.setText("" + target);
            }
            coolerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        float targetTemp;
                        try {
                            targetTemp = Float.parseFloat(targetTempTv.getText().toString().trim());
                            // A parsed value equal to 1000.0 returns here without any camera call,
                            // leaving the switch checked.
                            if (targetTemp == 1000.0F) {
                                return;
                            }
                        } catch (NumberFormatException e) {
                            toast("target temp input error");
                            coolerSwitch.setChecked(false);
                            return;
                        }
                        // The target is sent before the cooler is turned on, and the cast drops
                        // the fraction: "-10.5" is sent as -10.
                        mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_TARGET_TEMP, (long) targetTemp, 0);
                        mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_COOLER_ON, 1, 0);
                    } else {
                        mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_COOLER_ON, 0, 0);
                    }
                }
            });
        } else {
            temp_setting_layout.setVisibility(View.INVISIBLE);
            tiaojie_temp_btn.setVisibility(View.INVISIBLE);
        }


        measureView(view);
        final PopupWindow mPopupWindow = new PopupWindow(view, Utils.Dp2Px(this, 500), Utils.Dp2Px(this, 250), false);
        setFullScreen(view);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A background drawable, even an empty one, is what lets the popup react to outside
        // touches.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        view.findViewById(R.id.setOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });
        // A touch outside the popup closes it.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Stops the temperature refresh timer and restores the adjust button's icon.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (timer != null) {
                    timer.cancel();
                }
                v.setBackgroundResource(R.drawable.adjustment);
            }
        });
        mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * Opens a popup with one exposure slider and three unit buttons; picking us, ms or s sets the
     * slider's divider to 1, 1000 or 1000000, and the slider writes its value to the text of the
     * tapped view.
     */
    public void exposureTiaojie(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.exposure, null);
        final RadioButton us_btn = (RadioButton) view.findViewById(R.id.us_btn);
        final RadioButton ms_btn = (RadioButton) view.findViewById(R.id.ms_btn);
        final RadioButton s_btn = (RadioButton) view.findViewById(R.id.s_btn);
        LinearLayout exposure_ll = (LinearLayout) view.findViewById(R.id.exposure_setting_alone);
        AdjustExposureControlView.setCamera(mZwoCamera, Constants.property);
        final AdjustExposureControlView controlView = new AdjustExposureControlView(this, "Exposure", ASI_CONTROL_TYPE.ASI_EXPOSURE, us_btn, ms_btn, s_btn);
        controlView.setDisplayTextView((TextView) v);
        exposure_ll.addView(controlView);

        ms_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    controlView.setDivider(1000);
                }
            }
        });
        us_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    controlView.setDivider(1l);
                }
            }
        });

        s_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    controlView.setDivider(1000000l);
                }
            }
        });
        measureView(view);
        PopupWindow mPopupWindow = new PopupWindow(view, Utils.Dp2Px(this, 500), Utils.Dp2Px(this, 100), false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows or hides the guide pad. Holding a direction button guides the mount that way through
     * the camera's ST4 port until it is released.
     */
    public void showST4(View v) {
        // The pad is built once and kept; later calls only show or hide it.
        if (st4PopupWindow == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.st4_popup, null);
            // In the order of ASI_GUIDE_DIRECTION: north, south, east, west.
            int[] buttonIds = {R.id.st4_north, R.id.st4_south, R.id.st4_east, R.id.st4_west};
            for (int i = 0; i < buttonIds.length; i++) {
                final ASIConstants.ASI_GUIDE_DIRECTION direction = new ASIConstants.ASI_GUIDE_DIRECTION(i);
                // Returning true keeps the whole gesture on this button so the UP or CANCEL that
                // ends the guide pulse is always delivered here.
                view.findViewById(buttonIds[i]).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View button, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                button.setPressed(true);
                                mZwoCamera.pulseGuideOn(direction);
                                break;
                            // CANCEL is handled like UP so guiding still stops when the gesture is
                            // taken away, for example by a scroll.
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                button.setPressed(false);
                                mZwoCamera.pulseGuideOff(direction);
                                break;
                        }
                        return true;
                    }
                });
            }
            st4PopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            st4PopupWindow.setTouchable(true);
            st4PopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        }
        isShowSt4 = !isShowSt4;
        if (isShowSt4) {
            st4PopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.LEFT | Gravity.BOTTOM, 0, 0);
        } else {
            st4PopupWindow.dismiss();
        }
    }

    /**
     * Opens the limit popup that matches the current mode, told apart only by which shutter button
     * is visible.
     */
    public void showQuickCapture(View v) {
        if (takePicBtn.getVisibility() == View.VISIBLE) {
            showPicLimitSetting();
        } else {
            showVideoLimitSetting();
        }
    }

    /**
     * Opens the video limit popup with three choices: none (0), a time limit (1) or a frame limit
     * (2), saved through CameraSettingHelper. Two pairs of scroll wheels pick minutes and seconds
     * or hundreds and units of frames, and their positions are saved when the popup is dismissed.
     * Picking a limit flips its card to show the wheels.
     */
    public void showVideoLimitSetting() {
        View view = LayoutInflater.from(this).inflate(R.layout.video_limit_setting, null);
        final View timeLimitTV = view.findViewById(R.id.time_limit_tv);
        final View noLimitTV = view.findViewById(R.id.no_limit_tv);
        final View frameLimitTV = view.findViewById(R.id.frame_limit_tv);
        final View timeLimitSetLayout = view.findViewById(R.id.time_limit_set_layout);
        final View frameLimitSetLayout = view.findViewById(R.id.frame_limit_set_layout);

        ListView timeList1 = (ListView) view.findViewById(R.id.time_minute_val_list);
        ListView timeList2 = (ListView) view.findViewById(R.id.time_second_val_list);
        ListView frameList1 = (ListView) view.findViewById(R.id.frame_limit_count_val_list1);
        ListView frameList2 = (ListView) view.findViewById(R.id.frame_limit_count_val_list2);
        ViewGroup.LayoutParams params = timeList1.getLayoutParams();
        params.width = Utils.percentHeightPx(0.07569375f);
        timeList1.setLayoutParams(params);
        // The minutes and both frame wheels are built with 100 entries and the seconds wheel with
        // 60, so a time limit runs up to 99:59.
        timeList1.setAdapter(new LimitAdapter(PreviewActivity.this, 100, Utils.percentHeightPx(0.093779504f)));
        params = timeList2.getLayoutParams();
        params.width = Utils.percentHeightPx(0.07569375f);
        timeList2.setLayoutParams(params);
        timeList2.setAdapter(new LimitAdapter(PreviewActivity.this, 60, Utils.percentHeightPx(0.093779504f)));
        params = frameList1.getLayoutParams();
        params.width = Utils.percentHeightPx(0.07569375f);
        frameList1.setLayoutParams(params);
        frameList1.setAdapter(new LimitAdapter(PreviewActivity.this, 100, Utils.percentHeightPx(0.093779504f)));
        params = frameList2.getLayoutParams();
        params.width = Utils.percentHeightPx(0.07569375f);
        frameList2.setLayoutParams(params);
        frameList2.setAdapter(new LimitAdapter(PreviewActivity.this, 100, Utils.percentHeightPx(0.093779504f)));
        // When a wheel stops scrolling it snaps to a whole row: if the top row still shows at
        // least half its height it stays selected, otherwise the next row is. With rows 60 high
        // and the top row's bottom at 25, the next row is chosen.
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int first;
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        first = view.getFirstVisiblePosition();
                        View itemView = view.getChildAt(0);
                        if (itemView.getBottom() >= (itemView.getHeight() / 2.0)) {
                            view.setSelection(first);
                        } else {
                            view.setSelection(first + 1);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
        frameList1.setOnScrollListener(onScrollListener);
        frameList2.setOnScrollListener(onScrollListener);
        timeList1.setOnScrollListener(onScrollListener);
        timeList2.setOnScrollListener(onScrollListener);
        // Index 1 is true while the time card shows its wheels and index 2 while the frame card
        // does; the flip handlers read and set these.
        final boolean[] frontOrback = new boolean[]{false, false, false};
        // Each card has its own out and in pair so the time and frame cards can flip at the same
        // moment.
        final AnimatorSet mRightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_out);
        final AnimatorSet mLeftInSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_in);
        final AnimatorSet mRightOutSet1 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_out);
        final AnimatorSet mLeftInSet1 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_in);
        //摄像头距离
        int distance = 16000;
        //缩放比例
        float scale = getResources().getDisplayMetrics().density * distance;
        // A large camera distance keeps a view rotated in 3D from looking stretched during the
        // flip.
        timeLimitTV.setCameraDistance(scale);
        timeLimitSetLayout.setCameraDistance(scale);
        // Stops taps on all three choices while a flip starts, so a second flip cannot begin
        // mid-way.
        Animator.AnimatorListener animatorListenerOut = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                timeLimitTV.setClickable(false);
                frameLimitTV.setClickable(false);
                noLimitTV.setClickable(false);

            }
        };
        // When a flip ends the choices take taps again; a card left on its label side has its
        // wheel layout hidden, and a card left open keeps its label from taking taps.
        Animator.AnimatorListener animatorListenerIn = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                timeLimitTV.setClickable(true);
                frameLimitTV.setClickable(true);
                noLimitTV.setClickable(true);
                if (!frontOrback[2]) {
                    frameLimitSetLayout.setVisibility(View.INVISIBLE);
                } else {
                    frameLimitTV.setClickable(false);
                }
                if (!frontOrback[1]) {
                    timeLimitSetLayout.setVisibility(View.INVISIBLE);
                } else {
                    timeLimitTV.setClickable(false);
                }
            }
        };
        //集合动画设置
        mRightOutSet.addListener(animatorListenerOut);
        mLeftInSet.addListener(animatorListenerIn);
        mRightOutSet1.addListener(animatorListenerOut);
        mLeftInSet1.addListener(animatorListenerIn);
        // Saves the time limit, highlights it, flips the frame card back if it was open, then
        // flips the time card: to its wheels if it showed the label, back to the label if it was
        // open.
        timeLimitTV.setOnClickListener(new ClickUtils.OnClickListener() {
            @Override
            public void onClick(View v, int type, int pos, int child) {
                //选择时间限制
                CameraSettingHelper.setVideoLimitType(1);
                timeLimitTV.setBackgroundResource(R.drawable.shape_corner_green);
                frameLimitTV.setBackgroundResource(R.drawable.shape_corner_darkergray);
                noLimitTV.setBackgroundResource(R.drawable.shape_corner_darkergray);
                timeLimitSetLayout.setVisibility(View.VISIBLE);
                if (frontOrback[2]) {
                    mRightOutSet1.setTarget(frameLimitSetLayout);
                    mLeftInSet1.setTarget(frameLimitTV);
                    mRightOutSet1.start();
                    mLeftInSet1.start();
                    frontOrback[2] = false;
                }
                if (!frontOrback[1]) {
                    mRightOutSet.setTarget(timeLimitTV);
                    mLeftInSet.setTarget(timeLimitSetLayout);
                    mRightOutSet.start();
                    mLeftInSet.start();
                    frontOrback[1] = true;
                } else {
                    mRightOutSet.setTarget(timeLimitSetLayout);

                    mLeftInSet.setTarget(timeLimitTV);
                    mRightOutSet.start();
                    mLeftInSet.start();
                    frontOrback[1] = false;
                }
            }
        });
        // Same pattern as the time choice with the roles swapped: saves the frame limit, closes
        // the time card if open, then flips the frame card.
        frameLimitTV.setOnClickListener(new ClickUtils.OnClickListener() {
            @Override
            public void onClick(View v, int type, int pos, int child) {
                //选择帧数限制
                CameraSettingHelper.setVideoLimitType(2);
                frameLimitTV.setBackgroundResource(R.drawable.shape_corner_green);
                timeLimitTV.setBackgroundResource(R.drawable.shape_corner_darkergray);
                noLimitTV.setBackgroundResource(R.drawable.shape_corner_darkergray);
                frameLimitSetLayout.setVisibility(View.VISIBLE);

                if (frontOrback[1]) {
                    mRightOutSet.setTarget(frameLimitSetLayout);
                    mLeftInSet.setTarget(timeLimitTV);

                    mRightOutSet.start();
                    mLeftInSet.start();
                    frontOrback[1] = false;
                }
                if (!frontOrback[2]) {
                    mRightOutSet1.setTarget(frameLimitTV);
                    mLeftInSet1.setTarget(frameLimitSetLayout);

                    mRightOutSet1.start();
                    mLeftInSet1.start();
                    frontOrback[2] = true;
                } else {
                    mRightOutSet1.setTarget(frameLimitSetLayout);
                    mLeftInSet1.setTarget(frameLimitTV);

                    mRightOutSet1.start();
                    mLeftInSet1.start();
                    frontOrback[2] = false;
                }
            }
        });
        // Saves no limit and flips back whichever card is open.
        noLimitTV.setOnClickListener(new ClickUtils.OnClickListener() {
            @Override
            public void onClick(View v, int type, int pos, int child) {
                //不限制
                CameraSettingHelper.setVideoLimitType(0);
                frameLimitTV.setBackgroundResource(R.drawable.shape_corner_darkergray);
                timeLimitTV.setBackgroundResource(R.drawable.shape_corner_darkergray);
                noLimitTV.setBackgroundResource(R.drawable.shape_corner_green);
                if (frontOrback[1]) {
                    mRightOutSet.setTarget(timeLimitSetLayout);
                    mLeftInSet.setTarget(timeLimitTV);

                    mRightOutSet.start();
                    mLeftInSet.start();
                    frontOrback[1] = false;
                }
                if (frontOrback[2]) {
                    mRightOutSet1.setTarget(frameLimitSetLayout);
                    mLeftInSet1.setTarget(frameLimitTV);

                    mRightOutSet1.start();
                    mLeftInSet1.start();
                    frontOrback[2] = false;
                }
            }
        });
        // Restores the wheels from the saved values: 345 frames become 3 and 45, and 150 seconds
        // become 2 minutes and 30 seconds.
        int time = CameraSettingHelper.getVideoLimitSeconds();
        int frames = CameraSettingHelper.getVideoLimitFrames();
        frameList1.setSelection(frames / 100);
        frameList2.setSelection(frames % 100);
        timeList1.setSelection(time / 60);
        timeList2.setSelection(time % 60);
        int videoLimitType = CameraSettingHelper.getVideoLimitType();
        // Replays the saved choice through its click handler, which redraws the highlight, flips
        // the matching card open and saves the same type again.
        if (videoLimitType == 0) {
            noLimitTV.performClick();
        } else if (videoLimitType == 1) {
            timeLimitTV.performClick();
        } else {
            frameLimitTV.performClick();
        }
        measureView(view);
        // Kept in a field so startQuickCapture can close it, which runs the same save as any other
        // dismiss.
        videoLimitPopupWindown = new PopupWindow(view, Utils.percentHeightPx(0.375f), Utils.percentHeightPx(0.375f), false);
        videoLimitPopupWindown.setTouchable(true);
        videoLimitPopupWindown.setOutsideTouchable(true);
        videoLimitPopupWindown.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // The wheel positions are saved on every dismiss whatever the chosen type: wheels at 3 and
        // 45 save 345 frames, and 2 and 30 save 150 seconds.
        videoLimitPopupWindown.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int frame1 = frameList1.getFirstVisiblePosition();
                int frame2 = frameList2.getFirstVisiblePosition();
                int total = frame1 * 100 + frame2;
                CameraSettingHelper.setVideoLimitFrames(total);
                int time1 = timeList1.getFirstVisiblePosition();
                int time2 = timeList2.getFirstVisiblePosition();
                CameraSettingHelper.setVideoLimitSeconds(time1 * 60 + time2);
            }
        });
        videoLimitPopupWindown.showAtLocation((View) findViewById(android.R.id.content), Gravity.NO_GRAVITY, Utils.percentWidthPx(0.5f), Utils.percentHeightPx(0.2271f));
    }

    /**
     * Opens the picture limit popup: single frame, or multiple frames with a count and an interval
     * chosen on scroll wheels. The saved type picks the starting choice, and closing the popup
     * saves both wheel pairs.
     */
    public void showPicLimitSetting() {
        View view = LayoutInflater.from(this).inflate(R.layout.limit_setting, null);
        View singleLayout = view.findViewById(R.id.pic_single_frame_layout);
        View multiLayout = view.findViewById(R.id.pic_multi_frame_layout);
        View intervalLayout = view.findViewById(R.id.pic_interval_layout);
        View frameLimitLayout = view.findViewById(R.id.pic_frame_limit_layout);
        View closeLayout = view.findViewById(R.id.pic_frame_limit_close_layout);
        ListView frameList1 = (ListView) view.findViewById(R.id.frame_limit_count_val_list1);
        ListView frameList2 = (ListView) view.findViewById(R.id.frame_limit_count_val_list2);
        ListView timeList1 = (ListView) view.findViewById(R.id.interval_minute_val_list);
        ListView timeList2 = (ListView) view.findViewById(R.id.interval_second_val_list);
        ViewGroup.LayoutParams params = frameList1.getLayoutParams();
        params.width = Utils.percentHeightPx(0.08411089f);
        frameList1.setLayoutParams(params);
        frameList1.setAdapter(new LimitAdapter(PreviewActivity.this, 100, Utils.percentHeightPx(0.093779504f)));
        params = frameList2.getLayoutParams();
        params.width = Utils.percentHeightPx(0.08411089f);
        frameList2.setLayoutParams(params);
        frameList2.setAdapter(new LimitAdapter(PreviewActivity.this, 100, Utils.percentHeightPx(0.093779504f)));
        params = timeList1.getLayoutParams();
        params.width = Utils.percentHeightPx(0.08411089f);
        timeList1.setLayoutParams(params);
        // Interval minutes get 100 entries and seconds 60, the reverse arrangement of the video
        // popup's frame and time wheels.
        timeList1.setAdapter(new LimitAdapter(PreviewActivity.this, 100, Utils.percentHeightPx(0.093779504f)));
        params = timeList2.getLayoutParams();
        params.width = Utils.percentHeightPx(0.08411089f);
        timeList2.setLayoutParams(params);
        timeList2.setAdapter(new LimitAdapter(PreviewActivity.this, 60, Utils.percentHeightPx(0.093779504f)));
        // The same snap-to-row rule as the video popup: the top row is kept if at least half of it
        // shows, otherwise the next row is selected.
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int first;
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        first = view.getFirstVisiblePosition();
                        View itemView = view.getChildAt(0);
                        if (itemView.getBottom() >= (itemView.getHeight() / 2.0)) {
                            view.setSelection(first);
                        } else {
                            view.setSelection(first + 1);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
        frameList1.setOnScrollListener(onScrollListener);
        frameList2.setOnScrollListener(onScrollListener);
        timeList1.setOnScrollListener(onScrollListener);
        timeList2.setOnScrollListener(onScrollListener);
        int time = CameraSettingHelper.getPicIntervalSeconds();
        int frames = CameraSettingHelper.getPicLimitFrames();
        frameList1.setSelection(frames / 100);
        frameList2.setSelection(frames % 100);
        timeList1.setSelection(time / 60);
        timeList2.setSelection(time % 60);
        // Single frame hides the interval and count settings; multi frame shows them. Both save
        // their type at once.
        singleLayout.setOnClickListener(new ClickUtils.OnClickListener() {
            @Override
            public void onClick(View v, int type, int pos, int child) {
                CameraSettingHelper.setPicLimitType(CameraSettingHelper.PIC_LIMIT_NO);
                intervalLayout.setVisibility(View.GONE);
                frameLimitLayout.setVisibility(View.GONE);
                singleLayout.setBackgroundResource(R.drawable.shape_corner_red);
                multiLayout.setBackgroundResource(R.drawable.shape_corner_darkerblack);
            }
        });
        multiLayout.setOnClickListener(new ClickUtils.OnClickListener() {
            @Override
            public void onClick(View v, int type, int pos, int child) {
                CameraSettingHelper.setPicLimitType(CameraSettingHelper.PIC_LIMIT_FRAMES);
                intervalLayout.setVisibility(View.VISIBLE);
                frameLimitLayout.setVisibility(View.VISIBLE);
                multiLayout.setBackgroundResource(R.drawable.shape_corner_red);
                singleLayout.setBackgroundResource(R.drawable.shape_corner_darkerblack);
            }
        });
        // Replays the saved choice so the layouts and highlight match it before the popup is
        // shown.
        if (CameraSettingHelper.getPicLimitType() == CameraSettingHelper.PIC_LIMIT_NO) {
            singleLayout.performClick();
        } else {
            multiLayout.performClick();
        }
        final PopupWindow mPopupWindow = new PopupWindow(view, Utils.percentHeightPx(0.5f), Utils.percentHeightPx(0.4646f), false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Wheel positions become totals the same way as in the video popup: hundreds times
                // 100 plus units, and minutes times 60 plus seconds.
                int frame1 = frameList1.getFirstVisiblePosition();
                int frame2 = frameList2.getFirstVisiblePosition();
                int total = frame1 * 100 + frame2;
                CameraSettingHelper.setPicLimitFrames(total);
                int time1 = timeList1.getFirstVisiblePosition();
                int time2 = timeList2.getFirstVisiblePosition();
                CameraSettingHelper.setPicIntervalSeconds(time1 * 60 + time2);
                mPopupWindow.dismiss();
            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.NO_GRAVITY, Utils.percentWidthPx(0.5f), Utils.percentHeightPx(0.2271f));
    }

    /**
     * Only closes the video limit popup, whose dismiss listener saves the wheel values.
     */
    public void startQuickCapture(View v) {
        if (videoLimitPopupWindown != null) {
            videoLimitPopupWindown.dismiss();
        }
    }

    /**
     * Stops the normal preview and runs surfaceview.snap in a loop on a new thread until snapFlag
     * is cleared. Any earlier loop is stopped and joined first so two never run at once; the join
     * blocks the UI thread until the current snap returns.
     */
    public void changeToLongExpMode(View v) {
        surfaceview.stopPreview();
        snapFlag = false;
        if (snapThread != null) {
            try {
                snapThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        snapFlag = true;
        snapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (snapFlag) {
                    surfaceview.snap();
                }
            }
        });
        snapThread.start();
    }

    /**
     * Reads the wheel's slots and position off the UI thread, then shows one icon a slot with the
     * current one at full strength; a tap turns the wheel to that slot.
     */
    public synchronized void conTrolEFW(View v) {
        // Nothing is queued when no wheel is open; the toast says so instead.
        if (efw == null || !efw.isOpened()) {
            toast("EFW is not connected");
            return;
        }
        // The single-thread executor runs every wheel call one at a time and in order, off the UI
        // thread.
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // The slot count is capped at the number of icons EFWAdapter has, and a negative
                // count from the wheel becomes zero rows below.
                efw_splot_num = Math.min(efw.getSlotNum(), EFWAdapter.ids.length);
                // Held in an array so the adapter and the click listener share the highlighted
                // slot.
                final int[] current = {efw.getPosition()};
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = LayoutInflater.from(PreviewActivity.this).inflate(R.layout.efw_popup, null);
                        GridView grid = (GridView) view.findViewById(R.id.efw_grid);
                        final EFWAdapter efwAdapter = new EFWAdapter(PreviewActivity.this, Math.max(efw_splot_num, 0)) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View slot = super.getView(position, convertView, parent);
                                slot.setAlpha(position == current[0] ? 1f : 0.4f);
                                return slot;
                            }
                        };
                        grid.setAdapter(efwAdapter);
                        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                // The highlight moves at once on the UI thread, while the wheel
                                // turn itself is queued on the executor.
                                current[0] = position;
                                efwAdapter.notifyDataSetChanged();
                                executors.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        efw.setPosition(position);
                                    }
                                });
                            }
                        });
                        // A focusable popup with a background closes on an outside touch.
                        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                    }
                });
            }
        });
    }

    /**
     * Opens a gain slider popup; each change rewrites the tapped view's text, so progress 120
     * shows "Gain:120".
     */
    public void gainTiaojie(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.gain, null);
        LinearLayout exposure_ll = (LinearLayout) view.findViewById(R.id.exposure_setting_alone);
        AdjustControlView.setCamera(mZwoCamera, Constants.property);
        AdjustControlView controlView = new AdjustControlView(this, "Gain", ASI_CONTROL_TYPE.ASI_GAIN);
        controlView.setOnChangeListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float u) {
                ((TextView) v).setText("Gain:" + progress);
            }

            @Override
            public void getProgressOnActionUp(int i, float v) {

            }

            @Override
            public void getProgressOnFinally(int i, float u) {

            }
        });
        exposure_ll.addView(controlView);

        measureView(view);
        PopupWindow mPopupWindow = new PopupWindow(view, Utils.Dp2Px(this, 500), Utils.Dp2Px(this, 100), false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }


    /**
     * Hides the panels and histogram and shows the settings popup, building it only the first time
     * and reusing it after. The view indexes CameraSettingHelper.ids in fixed ranges: 0 to 2
     * picture format, 3 to 5 video format, 6 and 7 bin, 8 and 9 original format, 10 to 12 MP4
     * audio mode. Dismissing the popup brings the panels back.
     */
    public void commonSetting(View v) {
        hideUI();
        hideHistView(histBtn);
        if (commonSettingPopupWindow != null) {
            commonSettingPopupWindow.showAtLocation((View) findViewById(R.id.container), Gravity.NO_GRAVITY, (Constants.screenWidth - Utils.percentHeightPx(1.0f)) / 2, (Constants.screenHeight - Utils.percentHeightPx(0.9f)) / 2);
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.common_setting_layout, null);
            measureView(view);
            CameraSettingHelper.setCamera(mZwoCamera);
            final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.system_setting_toplayout);
            final BubbleSeekBar coolerSeekbar = (BubbleSeekBar) view.findViewById(R.id.cooler_seekbar);
            final BubbleSeekBar autoParamsSeekbar = (BubbleSeekBar) view.findViewById(R.id.auto_params_seekbar);
            final MySwitch coolerSwitch = (MySwitch) view.findViewById(R.id.cooler_switch);
            final View coolerModeLayout = view.findViewById(R.id.cooler_mode_rl);
            final View coolerTempLayout = view.findViewById(R.id.cooler_temp_ll);

            // The seekbars sit inside a scroll view, so a press asks the parent not to intercept
            // and keep the drag, and the release gives that control back.
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // 按下的时候，这里让它的父控件别拦截事件
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    v.onTouchEvent(event);
                    return true;
                }
            };
            coolerSeekbar.setOnTouchListener(onTouchListener);
            autoParamsSeekbar.setOnTouchListener(onTouchListener);
            // The seekbars' bubbles are placed in screen terms, so each scroll corrects their
            // offset.
            scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
                @Override
                public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                    coolerSeekbar.correctOffsetWhenContainerOnScrolling();
                    autoParamsSeekbar.correctOffsetWhenContainerOnScrolling();
                }
            });
            ((TextView) view.findViewById(CameraSettingHelper.ids[CameraSettingHelper.getPicSaveFormat()])).setTextColor(getResources().getColor(R.color.yellow));
            ((TextView) view.findViewById(CameraSettingHelper.ids[CameraSettingHelper.getVideoSaveFormat() + 3])).setTextColor(getResources().getColor(R.color.yellow));
            ((TextView) view.findViewById(CameraSettingHelper.ids[CameraSettingHelper.getMp4AddAudioMode() + 10])).setTextColor(getResources().getColor(R.color.yellow));
            // While recording, the bin and original format choices are disabled.
            if (Constants.isRecording) {
                view.findViewById(CameraSettingHelper.ids[6]).setEnabled(false);
                view.findViewById(CameraSettingHelper.ids[8]).setEnabled(false);
                view.findViewById(CameraSettingHelper.ids[7]).setEnabled(false);
                view.findViewById(CameraSettingHelper.ids[9]).setEnabled(false);
            }
            ((TextView) view.findViewById(CameraSettingHelper.ids[CameraSettingHelper.getOriginFormat() + 8])).setTextColor(getResources().getColor(R.color.yellow));

            final View usb40 = view.findViewById(R.id.usbtraffic40);
            final View usb60 = view.findViewById(R.id.usbtraffic60);
            final View usb80 = view.findViewById(R.id.usbtraffic80);
            final View usb100 = view.findViewById(R.id.usbtraffic100);
            final View usb40wrap = view.findViewById(R.id.usbtraffic40wrap);
            final View usb60wrap = view.findViewById(R.id.usbtraffic60wrap);
            final View usb80wrap = view.findViewById(R.id.usbtraffic80wrap);
            final View usb100wrap = view.findViewById(R.id.usbtraffic100wrap);
            final View usbViews[] = new View[]{usb40, usb60, usb80, usb100};
            final View usbwrapViews[] = new View[]{usb40wrap, usb60wrap, usb80wrap, usb100wrap};
            // Four traffic choices, indexed 0 to 3. A tap repaints the previously saved choice
            // white, saves the new index and paints it green; performClick on the saved index
            // draws the starting highlight.
            int usbTrafficVal = CameraSettingHelper.getUsbTraffic();
            for (int i = 0; i < usbViews.length; i++) {
                final int j = i;
                usbwrapViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        usbViews[CameraSettingHelper.getUsbTraffic()].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_write));
                        CameraSettingHelper.setUsbTraffic(j);
                        usbViews[j].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_green));

                    }
                });
            }
            usbwrapViews[usbTrafficVal].performClick();

            // The last id is left out of this loop; each remaining index picks its setting by the
            // ranges above, for example 7 sets bin index 1 and 9 sets original format 1.
            for (int i = 0; i < CameraSettingHelper.ids.length - 1; i++) {
                final TextView tv = (TextView) view.findViewById(CameraSettingHelper.ids[i]);
                if (tv != null) {
                    final int j = i;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (j < 3) {
                                CameraSettingHelper.setPicSaveFormat(j);
                                for (int m = 0; m < 3; m++) {
                                    ((TextView) view.findViewById(CameraSettingHelper.ids[m])).setTextColor(Color.parseColor("#ffffff"));
                                }
                                ((TextView) v).setTextColor(getResources().getColor(R.color.yellow));

                            } else if (j < 6) {
                                CameraSettingHelper.setVideoSaveFormat(j % 3);
                                for (int m = 3; m < 6; m++) {
                                    ((TextView) view.findViewById(CameraSettingHelper.ids[m])).setTextColor(Color.parseColor("#ffffff"));
                                }
                                ((TextView) v).setTextColor(getResources().getColor(R.color.yellow));
                            } else if (j < 8) {
                                // The bin changes only when different from the saved one, and
                                // UPDATE_EVENT then resizes the preview from the camera's new ROI
                                // format.
                                if (CameraSettingHelper.getBin() != j % 3) {
                                    CameraSettingHelper.setBin(j % 3);
                                    EventBus.getDefault().post(new MessageEvent(null, MessageEvent.UPDATE_EVENT, null));

                                    for (int m = 6; m < 8; m++) {
                                        ((TextView) view.findViewById(CameraSettingHelper.ids[m])).setTextColor(Color.parseColor("#ffffff"));
                                    }
                                    ((TextView) v).setTextColor(getResources().getColor(R.color.yellow));
                                }
                            } else if (j >= 10 && j <= 12) {
                                if (CameraSettingHelper.getMp4AddAudioMode() != j - 10) {
                                    CameraSettingHelper.setMp4AddAudioMode(j - 10);
                                    for (int m = 10; m <= 12; m++) {
                                        ((TextView) view.findViewById(CameraSettingHelper.ids[m])).setTextColor(Color.parseColor("#ffffff"));
                                    }
                                    ((TextView) v).setTextColor(getResources().getColor(R.color.yellow));
                                    ((TextView) v).setTextColor(getResources().getColor(R.color.yellow));
                                }
                            } else {
                                // Indices 8 and 9 map to original format 0 and 1 and also post
                                // UPDATE_EVENT so the preview is resized.
                                if (CameraSettingHelper.getOriginFormat() != j - 8) {
                                    CameraSettingHelper.setOriginFormat(j - 8);
                                    EventBus.getDefault().post(new MessageEvent(null, MessageEvent.UPDATE_EVENT, null));

                                    for (int m = 8; m < 10; m++) {
                                        ((TextView) view.findViewById(CameraSettingHelper.ids[m])).setTextColor(Color.parseColor("#ffffff"));
                                    }
                                    ((TextView) v).setTextColor(getResources().getColor(R.color.yellow));
                                }
                            }
                        }
                    });
                }
            }

            final RadioLayoutGroup expUnitGroup = (RadioLayoutGroup) view.findViewById(R.id.exp_unit_group);
            // The saved unit is 0 for ms, 1 for us and 2 for s; a change is saved and passed to
            // the exposure slider through notifyExpUnitChange.
            switch (CameraSettingHelper.getExposureUnit()) {
                case 0:
                    expUnitGroup.check(R.id.exp_unit_radio_ms);
                    break;
                case 1:
                    expUnitGroup.check(R.id.exp_unit_radio_us);
                    break;
                case 2:
                    expUnitGroup.check(R.id.exp_unit_radio_s);
                    break;
            }
            expUnitGroup.setOnCheckedChangeListener(new RadioLayoutGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioLayoutGroup radioLayoutGroup, int checkedId) {
                    int selectedUnit = 0;
                    if (checkedId == R.id.exp_unit_radio_us) {
                        selectedUnit = 1;
                    } else if (checkedId == R.id.exp_unit_radio_s) {
                        selectedUnit = 2;
                    }
                    if (CameraSettingHelper.getExposureUnit() != selectedUnit) {
                        CameraSettingHelper.setExposureUnit(selectedUnit);
                        PreviewActivity.this.notifyExpUnitChange();
                    }

                }
            });

            RadioLayoutGroup autoParamsGroup = (RadioLayoutGroup) view.findViewById(R.id.auto_params_radio_group);
            final BubbleSeekBar autoParamsSeekBar = (BubbleSeekBar) view.findViewById(R.id.auto_params_seekbar);
            final TextView autoParamsSeekBarMaxTv = (TextView) view.findViewById(R.id.auto_params_seekbar_max_tv);
            final TextView autoParamsSeekBarMinTv = (TextView) view.findViewById(R.id.auto_params_seekbar_min_tv);
            // Picks which auto-exposure limit the seekbar edits. The old listener is removed first
            // so setting the new range and value sends nothing to the camera; only when both the
            // range and current value read back does a new listener write each change. If either
            // read fails, the seekbar is left with no listener.
            autoParamsGroup.setOnCheckedChangeListener(new RadioLayoutGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioLayoutGroup radioLayoutGroup, int checkedId) {
                    autoParamsSeekBar.setOnProgressChangedListener(null);
                    int controlType = ASI_CONTROL_TYPE.ASI_AUTO_MAX_BRIGHTNESS;
                    switch (checkedId) {
                        case R.id.auto_params_target_brightness_radio:
                            controlType = ASI_CONTROL_TYPE.ASI_AUTO_MAX_BRIGHTNESS;
                            break;
                        case R.id.auto_params_max_gain_radio:
                            controlType = ASI_CONTROL_TYPE.ASI_AUTO_MAX_GAIN;
                            break;
                        case R.id.auto_params_max_exp_radio:
                            controlType = ASI_CONTROL_TYPE.ASI_AUTO_MAX_EXP;
                            break;
                    }
                    ASIReturnType returnType = mZwoCamera.getControlCaps(controlType);
                    if (returnType != null && returnType.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                        ASIControlCap controlCap = (ASIControlCap) returnType.getObj();
                        int max = (int) controlCap.getMaxValue();
                        int min = (int) controlCap.getMinValue();
                        autoParamsSeekBarMaxTv.setText("" + max);
                        autoParamsSeekBarMinTv.setText("" + min);
                        autoParamsSeekBar.getConfigBuilder().max(max).min(min).build();
                        returnType = mZwoCamera.getControlValue(controlType);
                        if (returnType != null && returnType.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                            int now = (int) returnType.getExtraLongVal1();
                            autoParamsSeekBar.setProgress(now);
                            final int finalControlType = controlType;
                            autoParamsSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                                @Override
                                public void onProgressChanged(int progress, float v) {
                                    mZwoCamera.setControlValue(finalControlType, progress, 0);
                                }

                                @Override
                                public void getProgressOnActionUp(int i, float v) {

                                }

                                @Override
                                public void getProgressOnFinally(int i, float v) {

                                }
                            });
                        }
                    }
                }
            });
            // Checking the first option runs the listener above, so the seekbar is set up before
            // the popup shows.
            autoParamsGroup.check(R.id.auto_params_target_brightness_radio);

            final RadioLayoutGroup binGroup = (RadioLayoutGroup) view.findViewById(R.id.bin_group);
            final RadioLayout bin3RadioLayout = (RadioLayout) view.findViewById(R.id.radio_bin3);
            RadioLayout bin4RadioLayout = (RadioLayout) view.findViewById(R.id.radio_bin4);
            if (!supportBin3) {
                bin3RadioLayout.setVisibility(View.GONE);
            }
            if (!supportBin4) {
                bin4RadioLayout.setVisibility(View.GONE);
            }
            // Radio index i here is the saved bin index, so index 2 is bin 3 and index 3 is bin 4.
            final int[] binIDs = new int[]{R.id.radio_bin1, R.id.radio_bin2, R.id.radio_bin3, R.id.radio_bin4};

            //检查是否支持3和4
            int preBin = CameraSettingHelper.getBin();
            if ((preBin == 2 && !supportBin3) || (preBin == 3 && !supportBin4)) {
                CameraSettingHelper.setBin(0);
            }

            // The starting check happens before the listener is set, so opening the popup posts no
            // update.
            binGroup.check(binIDs[preBin]);
            // Saves the index of the checked bin option and posts UPDATE_EVENT so the preview
            // picks up the new size.
            binGroup.setOnCheckedChangeListener(new RadioLayoutGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioLayoutGroup radioLayoutGroup, int checkedId) {
                    for (int i = 0; i < binIDs.length; i++) {
                        if (binIDs[i] == checkedId) {
                            CameraSettingHelper.setBin(i);
                            break;
                        }
                    }
                    EventBus.getDefault().post(new MessageEvent(null, MessageEvent.UPDATE_EVENT, null));
                }
            });
            final RadioLayoutGroup savepositionGroup = (RadioLayoutGroup) view.findViewById(R.id.save_weizi);
            RadioLayout sdcardRadio = (RadioLayout) view.findViewById(R.id.save_in_sd_radio);
            RadioLayout selfRadio = (RadioLayout) view.findViewById(R.id.save_in_self_radio);
            // The listener is set before the starting check so that check also sets the paths and
            // refreshes the space figures; the card choice saves to outPath plus the card folder
            // and internal storage to selfPath plus the local folder.
            savepositionGroup.setOnCheckedChangeListener(new RadioLayoutGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioLayoutGroup radioLayoutGroup, int checkedId) {

                    if (checkedId == R.id.save_in_sd_radio) {
                        Constants.savePath = Constants.outPath + Constants.detailPathOnSDCard;
                        Constants.selectedPath = Constants.outPath;
                        CameraSettingHelper.setIsSaveToSDCard(true);
                    } else {
                        Constants.selectedPath = Constants.selfPath;
                        Constants.savePath = Constants.selfPath + Constants.detailPathOnLocal;
                        CameraSettingHelper.setIsSaveToSDCard(false);
                    }
                    updateStorageSpace();
                }
            });
            if (CameraSettingHelper.getIsSaveToSDCard()) {
                savepositionGroup.check(R.id.save_in_sd_radio);
            } else {
                savepositionGroup.check(R.id.save_in_self_radio);
            }
            // With no card mounted the card option is hidden and internal storage is forced, which
            // runs the listener above.
            if (Constants.outPath == null) {
                sdcardRadio.setVisibility(View.INVISIBLE);
                savepositionGroup.check(R.id.save_in_self_radio);
            }

            final MySwitch flipVertical = (MySwitch) view.findViewById(R.id.flip_vertical_switch);
            // The switches take their starting state before their listeners exist, so opening the
            // popup sends no flip to the camera.
            flipVertical.setChecked(Constants.needFlipVertical);
            final MySwitch flipHorizontal = (MySwitch) view.findViewById(R.id.flip_horizontal_switch);
            flipHorizontal.setChecked(Constants.needFlipHoriz);
            final MySwitch reticle = (MySwitch) view.findViewById(R.id.reticle_switch);
            reticle.setChecked(Constants.needReticle);


            // Each flip switch saves its flag and sends both flips together, 1 for horizontal plus
            // 2 for vertical.
            flipVertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Constants.needFlipVertical = isChecked;
                    CameraSettingHelper.setFlipVertical(isChecked);
                    if (mZwoCamera != null) {
                        mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_FLIP, (Constants.needFlipHoriz ? 1 : 0)
                                + (Constants.needFlipVertical ? 2 : 0), 0);
                    }
                }
            });

            flipHorizontal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Constants.needFlipHoriz = isChecked;
                    CameraSettingHelper.setFlipHorizontal(isChecked);
                    if (mZwoCamera != null) {
                        mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_FLIP, (Constants.needFlipHoriz ? 1 : 0)
                                + (Constants.needFlipVertical ? 2 : 0), 0);
                    }
                }
            });
            reticle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Constants.needReticle = isChecked;

                    reticleView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                }
            });
            final MySwitch hardBin = (MySwitch) view.findViewById(R.id.hard_bin_switch);
            // If the camera refuses hardware binning the switch is turned back off. This listener
            // exists before the starting state is applied below, so restoring an on state asks for
            // hardware binning again.
            hardBin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!CameraSettingHelper.setHardwareBin(true)) {
                            hardBin.setChecked(false);
                        }
                    } else {
                        if (!CameraSettingHelper.setHardwareBin(false)) {
                        }
                    }
                }
            });

            final MySwitch highSpeed = (MySwitch) view.findViewById(R.id.high_speed_switch);
            boolean isHighSpeed = CameraSettingHelper.getHighSpeed();
            highSpeed.setChecked(isHighSpeed);
            highSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CameraSettingHelper.setHighSpeed(isChecked);
                }
            });

            hardBin.setChecked(CameraSettingHelper.getHardwareBin());
            //control camera cooler
            if (Constants.property != null && Constants.property.getIsCoolerCam() == 1) {
                coolerModeLayout.setVisibility(View.VISIBLE);
                ASIReturnType getControlValue = mZwoCamera.getControlValue(ASI_CONTROL_TYPE.ASI_COOLER_ON);
                if (getControlValue != null && getControlValue.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                    if (getControlValue.getExtraLongVal1() == 1) {
                        coolerSwitch.setChecked(true);
                        coolerTempLayout.setVisibility(View.VISIBLE);

                    }
                }
                getControlValue = mZwoCamera.getControlValue(ASI_CONTROL_TYPE.ASI_TARGET_TEMP);
                if (getControlValue != null && getControlValue.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                    long target = getControlValue.getExtraLongVal1();
                    coolerSeekbar.setProgress(target);
                }
                coolerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            coolerTempLayout.setVisibility(View.VISIBLE);
                            float targetTemp = coolerSeekbar.getProgress();
                            LogUtil.e("set target temp:" + targetTemp);
                            mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_TARGET_TEMP, (long) targetTemp, 0);
                            mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_COOLER_ON, 1, 0);
                        } else {
                            coolerTempLayout.setVisibility(View.GONE);
                            mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_COOLER_ON, 0, 0);
                        }

                    }
                });
                coolerSeekbar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(int i, float v) {
                        float targetTemp = coolerSeekbar.getProgress();
                        mZwoCamera.setControlValue(ASI_CONTROL_TYPE.ASI_TARGET_TEMP, (long) targetTemp, 0);

                    }

                    @Override
                    public void getProgressOnActionUp(int i, float v) {

                    }

                    @Override
                    public void getProgressOnFinally(int i, float v) {

                    }
                });
            } else {
                coolerModeLayout.setVisibility(View.GONE);
                coolerTempLayout.setVisibility(View.GONE);
            }


            final TextView switchToNormalSetting = (TextView) view.findViewById(R.id.switch_to_normal_setting);
            final TextView switchToadvancedSetting = (TextView) view.findViewById(R.id.switch_to_advanced_setting);
            final View normalSettingLayout = view.findViewById(R.id.normal_setting);
            final View advancedSettingLayout = view.findViewById(R.id.advanced_setting);
            // The normal and advanced tabs each show their own page and yellow label and hide the
            // other.
            switchToNormalSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToNormalSetting.setTextColor(getResources().getColor(R.color.yellow));
                    switchToadvancedSetting.setTextColor(getResources().getColor(R.color.white));
                    advancedSettingLayout.setVisibility(View.GONE);
                    normalSettingLayout.setVisibility(View.VISIBLE);
                }
            });
            switchToadvancedSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToadvancedSetting.setTextColor(getResources().getColor(R.color.yellow));
                    switchToNormalSetting.setTextColor(getResources().getColor(R.color.white));
                    normalSettingLayout.setVisibility(View.GONE);
                    advancedSettingLayout.setVisibility(View.VISIBLE);
                }
            });
            // In the vertical layout the popup content is turned by -90 degrees and the seekbars
            // are told so they can adjust their touch handling.
            if (Constants.mp4Orientation != MP4Writer4.ORIENTATION_HORIZONTAL) {
                view.setRotation(-90);
                autoParamsSeekBar.setNeedRotate(true);
                coolerSeekbar.setNeedRotate(true);
            }
            commonSettingPopupWindow = new PopupWindow(view, Utils.percentHeightPx(0.9f), Utils.percentHeightPx(0.9f), false);
            final int i2 = v.getRight() + 20;
            int i3 = (int) (0.6 * v.getTop());

            setFullScreen(view);
            commonSettingPopupWindow.setTouchable(true);
            commonSettingPopupWindow.setOutsideTouchable(true);
            commonSettingPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            // An outside touch closes the popup, which runs the dismiss listener and brings the
            // panels back.
            commonSettingPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        commonSettingPopupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            commonSettingPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showUI();
                }
            });
            // The popup is shown while still non-focusable so showing it does not bring the system
            // bars back; focus is turned on afterwards and update applies it.
            commonSettingPopupWindow.showAtLocation((View) findViewById(R.id.container), Gravity.NO_GRAVITY, (Constants.screenWidth - Utils.percentHeightPx(1.0f)) / 2, (Constants.screenHeight - Utils.percentHeightPx(0.9f)) / 2);
            commonSettingPopupWindow.setFocusable(true);
            commonSettingPopupWindow.update();

        }
    }

    /**
     * Lets the exposure slider reload its unit after the setting changes.
     */
    private void notifyExpUnitChange() {
        if (expView != null) {
            expView.notifyExpUnitChange();
        }
    }

    private Thread snapThread = null;
    /**
     * Read by the snap loop on another thread, so it is volatile and a cleared value is seen by
     * that loop.
     */
    private volatile boolean snapFlag;
    private boolean isShowSt4;

    private void measureView(View child) {
    }

    /**
     * EventBus messages are received only between onStart and onStop; events posted while stopped
     * are not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Pauses the preview while the screen is not visible; onResume resumes it.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        if (surfaceview != null) {
            surfaceview.setPaused(true);
        }
        LogUtil.e("onStop");
    }

    /**
     * The orientation sensor is off while paused and is turned back on 500 ms after resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mAlbumOrientationEventListener != null) {
            mAlbumOrientationEventListener.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFullScreen();

        mHandler.postDelayed(enableSensorRunnable, 500);
        if (surfaceview != null) {
            surfaceview.setPaused(false);
        }
    }

    /**
     * Fills the screen size if mRunnable did not, creates the orientation listener once, and
     * enables it only when the device can report orientation.
     */
    private Runnable enableSensorRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.screenHeight == 0) {
                Constants.screenWidth = topLayout.getWidth();
                Constants.screenHeight = topLayout.getHeight();
            }
            if (mAlbumOrientationEventListener == null) {
                mAlbumOrientationEventListener = new AlbumOrientationEventListener(PreviewActivity.this, SensorManager.SENSOR_DELAY_UI);
            }
            if (mAlbumOrientationEventListener.canDetectOrientation()) {
                mAlbumOrientationEventListener.enable();
            } else {
                LogUtil.d("Can't Detect Orientation");
            }
        }
    };

    private AlbumOrientationEventListener mAlbumOrientationEventListener;

    /**
     * Rounds the device angle to the nearest multiple of 90 and lets updateOrientation decide
     * whether the controls should turn.
     */
    private class AlbumOrientationEventListener extends OrientationEventListener {

        public AlbumOrientationEventListener(Context context) {
            super(context);
        }

        public AlbumOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation != ORIENTATION_UNKNOWN) {
                // Adding 45 and dividing by 90 rounds to the nearest quarter turn: 44 gives 0, 46
                // gives 90 and 350 gives 360, which the modulo turns into 0.
                deviceOrientation = ((orientation + 45) / 90 * 90) % 360;
                updateOrientation();
            }

        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Losing focus to a dialog or popup can bring the system bars back, so full screen is applied
     * again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            setFullScreen();
        }
    }

    /**
     * Called for RESOLUTION_CHANGED_EVENT to show the new size text.
     */
    public void changeResolutionInfo(String resolution) {
        if (resolutionTv != null) {
            resolutionTv.setText(resolution);
        }
    }

    /**
     * Ticks once a second during recording: formats timeCount as hh:mm:ss, blinks the indicator
     * and refreshes free space. 3725 seconds shows 01:02:05. The text is computed on the timer
     * thread, while the count is raised on the UI thread.
     */
    class myTimerTask extends TimerTask {

        @Override
        public void run() {
            final int h = timeCount / 3600;
            final int m = (timeCount - h * 3600) / 60;
            final int s = (timeCount - h * 3600) % 60;
            final String time = String.format("%02d:%02d:%02d", h, m, s);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The indicator is hidden on even seconds and shown on odd ones, so it blinks
                    // once every two seconds.
                    if (timeCount % 2 == 0) {
                        recordingIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        recordingIndicator.setVisibility(View.VISIBLE);
                    }
                    recordingTimeTextView.setText(time);
                    updateStorageSpace();
                    timeCount++;
                }
            });

        }

    }

    Timer recordingTimer;

    /**
     * Shows total and free space for the selected save location and returns the free amount as
     * StorageUtils.getAvailableSize reports it.
     */
    public long updateStorageSpace() {
        String totalSize = StorageUtils.fmtSpace(StorageUtils.getTotalSize(Constants.selectedPath));
        long available = StorageUtils.getAvailableSize(Constants.selectedPath);
        String availableSize = StorageUtils.fmtSpace(available);
        totalSpaceTv.setText(totalSize);
        availableSpaceTv.setText(availableSize);
        return available;
    }

    int timeCount = 0;

    /**
     * Starts the elapsed time at zero, ticking at once and then every second, and shows the bottom
     * panel and recording row.
     */
    public void showRecordingTime() {
        timeCount = 0;
        recordingTimer = new Timer();
        recordingTimer.schedule(new myTimerTask(), 0, 1000);
        bottomControlLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.VISIBLE);
    }


    /**
     * On success shows a toast with an Open action for the last file, saying RAW for fits, ser, or
     * avi written with DataManager type 0. Then it asks the media scanner to scan the save folder
     * tree, stops the timer and hides the recording row.
     */
    public void hideRecordingTime(boolean isSuccess) {
        if (isSuccess) {
            final String msg;
            if (Constants.lastFilePath != null && (Constants.lastFilePath.endsWith("fits") || Constants.lastFilePath.endsWith("ser") || (Constants.lastFilePath.endsWith("avi") && surfaceview.dataManager.mType == 0))
                    ) {
                msg = "saved in " + "RAW format";
            } else {
                msg = "saved successfully";
            }
            MessageToaster.make(msg, "Open", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFile(Constants.lastFilePath);
                }
            }, findViewById(android.R.id.content), Constants.mp4Orientation == MP4Writer4.ORIENTATION_HORIZONTAL ? 0 : -90, Color.WHITE);
        }
        rescanFolder(PreviewActivity.this, Constants.subPath);
        timeCount = 0;
        if (recordingTimer != null) {
            recordingTimer.cancel();
        }

        bottomControlLayout.setVisibility(View.INVISIBLE);
        recordingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Walks dest depth first. The files in each folder go to the media scanner, then each
     * subfolder is visited the same way. A folder that is missing or cannot be listed is skipped.
     */
    private void rescanFolder(Activity activity, final String dest) {
        //Scan Pictures
        File[] files = new File(dest).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile();
            }
        });
        // A folder that is missing or cannot be listed gives null, which ends this branch of the
        // walk.
        if (files == null) {
            return;
        }
        String[] paths = new String[files.length];
        for (int co = 0; co < files.length; co++) {
            paths[co] = files[co].getAbsolutePath();
        }

        // Passing null MIME types lets the scanner work them out from each file.
        MediaScannerConnection.scanFile(activity.getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });

        //Scan Folder

        files = new File(dest).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        for (int co = 0; co < files.length; co++) {
            rescanFolder(activity, files[co].getAbsolutePath());
        }
    }

    /**
     * While capturing, the settings, resolution, full size and crop buttons are disabled;
     * enableCtrl turns them back on and refreshes the free space.
     */
    public void disableCtrl() {
        settingBtn.setEnabled(false);
        resolutionTv.setEnabled(false);
        findViewById(R.id.fullBtn).setEnabled(false);
        findViewById(R.id.roiCropBtn).setEnabled(false);
    }

    public void enableCtrl() {
        updateStorageSpace();

        settingBtn.setEnabled(true);
        resolutionTv.setEnabled(true);
        findViewById(R.id.fullBtn).setEnabled(true);
        findViewById(R.id.roiCropBtn).setEnabled(true);
    }

    /**
     * The spinner is built once on first use and shown again on later calls.
     */
    private void showProgress() {
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }
        progressHUD.show();
    }

    private void dismissProgress() {
        if (progressHUD != null) {
            progressHUD.dismiss();
        }
    }

    /**
     * Delivered on the main thread, so every case may touch views. Each case keeps the recording
     * flag, the buttons and the DataManager state in step with what the capture code reports.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.eventType) {
            case MessageEvent.RESOLUTION_CHANGED_EVENT:
                changeResolutionInfo(event.message);
                break;
            case MessageEvent.RECORDING_VIDEO_FINISH_EVENT:
                // A null event.obj means the recording ended normally and gets the success toast;
                // any object skips it. Controls come back before the state returns to idle.
                hideRecordingTime(event.obj == null);
                enableCtrl();
                Constants.isRecording = false;
                soundPool.play(recordEndSoundId, 1, 1, 0, 0, 1);
                takeVideoBtn.setBackgroundResource(R.drawable.take_vid_selector_pre);
                surfaceview.dataManager.setState(DataManager.STATE_IDLE);
                break;
            case MessageEvent.RECORDING_VIDEO_START_EVENT:
                // Controls are locked and the elapsed time starts as soon as recording begins.
                disableCtrl();
                Constants.isRecording = true;
                soundPool.play(recordStartSoundId, 1, 1, 0, 0, 1);
                takeVideoBtn.setBackgroundResource(R.drawable.take_vid_selector_aft);
                showRecordingTime();
                break;
            case MessageEvent.RECORDING_PICTURE_START_EVENT:
                disableCtrl();
                Constants.isRecording = true;
                soundPool.play(pictureSoundId, 1, 1, 0, 0, 1);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.take_picture);
                takePicBtn.startAnimation(animation);

                break;
            // Reports success through hideRecordingTime, which also rescans the save folder so new
            // pictures show up elsewhere.
            case MessageEvent.RECORDING_PICTURE_FINISH_EVENT:
                enableCtrl();
                Constants.isRecording = false;
                hideRecordingTime(true);
                surfaceview.dataManager.setState(DataManager.STATE_IDLE);
                break;
            case MessageEvent.UPDATE_EVENT:
                ASIReturnType asiReturnType = mZwoCamera.getROIFormat();
                if (asiReturnType != null && asiReturnType.getErrorCode().intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                    ASIROIFormat format = (ASIROIFormat) asiReturnType.getObj();
                    if (surfaceview != null) {
                        // The preview size is the image size times the bin: a 960 by 540 image at
                        // bin 2 gives 1920 by 1080.
                        surfaceview.changeResolution(format.getImgWidth() * format.getiBin(), format.getImgHeight() * format.getiBin());

                    }
                }

                break;
            case MessageEvent.SHOW_ROI_VIEW_EVENT:
                if (roiView == null) {
                    roiView = new ROIView(PreviewActivity.this);
                    roiView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                roiView.setStartPos(((ASIPosition) event.obj).getX(), ((ASIPosition) event.obj).getY());
                if (roiViewPopupWindow == null) {
                    // The popup keeps the sensor's aspect ratio: its width times maximum height
                    // over maximum width, so a 4144 by 2822 sensor in a 500 pixel wide popup gives
                    // a height of 340.
                    roiViewPopupWindow = new PopupWindow(roiView, Utils.percentHeightPx(0.5f), (int) (((float) (Constants.property.getMaxHeight()) / (float) Constants.property.getMaxWidth()) * Utils.percentHeightPx(0.5f)), false);
                }
                roiViewPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_corner_darkergray));
                roiViewPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                break;
            case MessageEvent.HIDE_ROI_VIEW_EVENT:
                if (roiViewPopupWindow != null) {
                    roiViewPopupWindow.dismiss();
                }
                break;
            case MessageEvent.TOAST_EVENT:
                toast(event.message);
                break;
            case MessageEvent.SHOW_UI_EVENT:
                // Shows the panels only when they are hidden, so a visible set is not animated
                // again.
                if (!mVisible)
                    showUI();
                break;
            case MessageEvent.RECORDING_VIDEO_FINISHING_EVENT:
                if (Constants.needMP4AddAudio) {
                    // The spinner is shown only when audio is being added to the MP4.
                    showProgress();
                }
                break;
        }
    }

    private int efw_splot_num = 0;
    /**
     * A single thread, so filter wheel calls never overlap and run in the order they were queued.
     */
    private ExecutorService executors = Executors.newSingleThreadExecutor();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows three guide overlays in turn, all anchored on the center point and placed 100 dp up
     * and left of it; a tap moves on with next, and autoRemove is off so the overlay stays up
     * between steps.
     */
    public void showNextKnownTipView() {
        mHightLight = new HighLight(this)
                .anchor(findViewById(R.id.container))
                .addHighLight(R.id.center_point, R.layout.info_scale, new HighLight.OnPosCallback() {
                    @Override
                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                        marginInfo.leftMargin = rectF.left - Utils.Dp2Px(PreviewActivity.this, 100);
                        marginInfo.topMargin = rectF.top - Utils.Dp2Px(PreviewActivity.this, 100);
                    }
                }, new RectLightShape())
                .addHighLight(R.id.center_point, R.layout.info_move, new HighLight.OnPosCallback() {
                    @Override
                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                        marginInfo.leftMargin = rectF.left - Utils.Dp2Px(PreviewActivity.this, 100);
                        marginInfo.topMargin = rectF.top - Utils.Dp2Px(PreviewActivity.this, 100);
                    }
                }, new RectLightShape())
                .addHighLight(R.id.center_point, R.layout.info_move_roi, new HighLight.OnPosCallback() {
                    @Override
                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                        marginInfo.leftMargin = rectF.left - Utils.Dp2Px(PreviewActivity.this, 100);
                        marginInfo.topMargin = rectF.top - Utils.Dp2Px(PreviewActivity.this, 100);
                    }
                }, new RectLightShape())
                        //设置监听，在蒙板显示、移除的时候可以收到通知，以便动画的处理
                .setOnShowCallback(new HighLightInterface.OnShowCallback() {
                    //显示时的回调，在布局加载完后会收到此通知
                    @Override
                    public void onShow() {
                    }
                })
                .autoRemove(false)
                .enableNext()
                .setClickCallback(new HighLightInterface.OnClickCallback() {
                    @Override
                    public void onClick() {
                        mHightLight.next();
                    }
                });
        mHightLight.show();
    }


    /**
     * Moves to the next guide step only when the guide is showing and has a next step.
     */
    public void clickKnown(View view) {
        if (mHightLight.isShowing() && mHightLight.isNext()) {
            mHightLight.next();
        } else {
            try {
                Os.remove(null);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Camera shutdown runs on a new thread so the UI thread is not blocked: stop the preview, end
     * the long exposure loop, check the running state, then close the camera. finish runs on the
     * main thread only after all of that completes.
     */
    @Override
    public void onBackPressed() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                surfaceview.stopPreview();
                // The long exposure loop ends too, so no snap runs on the closed camera.
                snapFlag = false;
                if (snapThread != null) {
                    snapThread.join();
                }
                surfaceview.checkRunning();
                mZwoCamera.closeCamera();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object o) {
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    /**
     * Saves the camera property and index so onRestoreInstanceState can reconnect to the same
     * camera.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("property", Constants.property);
        outState.putInt("cam_id", selectCamID);

    }

    /**
     * Runs after onStart, so it replaces the camera object onCreate built. Any failure goes back
     * through onBackPressed: fewer cameras than the index needs (index 1 needs at least two), an
     * error reading the property, a different camera name, or an open or init failure.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Constants.property = savedInstanceState.getParcelable("property");
        selectCamID = savedInstanceState.getInt("cam_id");
        ASIUSBManager.initContext(PreviewActivity.this);
        int num = ZwoCamera.getNumOfConnectedCameras();
        if (num < selectCamID + 1) {
            onBackPressed();
        } else {
            mZwoCamera = new ZwoCamera(selectCamID);
            ASIReturnType propertyReturn = ZwoCamera.getCameraProperty(selectCamID);
            ASIConstants.ASI_ERROR_CODE ret = propertyReturn.getErrorCode();
            if (ret.intVal == ASI_ERROR_CODE.ASI_SUCCESS) {
                ASICameraProperty propertyTmp = (ASICameraProperty) propertyReturn.getObj();
                if (!Constants.property.getName().equals(propertyTmp.getName())) {
                    onBackPressed();
                } else {
                    if (mZwoCamera.openCamera().intVal != ASI_ERROR_CODE.ASI_SUCCESS) {
                        onBackPressed();
                    } else if (mZwoCamera.initCamera().intVal != ASI_ERROR_CODE.ASI_SUCCESS) {
                        onBackPressed();
                    }
                }
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * A second tap only clears liveFlag, which ends the loop in doLive and releases its resources.
     * Otherwise it asks for screen capture consent, which onActivityResult hands to doLive; below
     * API 21 nothing happens.
     */
    public void requestLive(View v) {
        if (liveFlag) {
            liveFlag = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionManager = (MediaProjectionManager) MyApplication.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
            }
        }
    }

    private RtmpWriter rtmpWriter;

    private volatile boolean liveFlag;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private int liveWidth = 640;
    private int liveHeight = 360;

    /**
     * Mirrors the screen at 640 by 360 into an ImageReader, converts each RGBA frame to NV12 and
     * feeds it to the RTMP writer until liveFlag is cleared. The RGBA buffer holds 640 times 360
     * times 4, that is 921600 bytes, and the NV12 one 640 times 360 times 3/2, that is 345600
     * bytes.
     */
    public void doLive() {
        liveFlag = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageReader imageReader = ImageReader.newInstance(liveWidth, liveHeight, PixelFormat.RGBA_8888, 2);
                VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", liveWidth, liveHeight, 1,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
                rtmpWriter = new RtmpWriter("", PreviewActivity.this, liveWidth, liveHeight, true);
                int selectedColorFormat = Utils.checkColorFormat("video/avc");
                byte convertId = 0;
                // The converter is told to write planar output when the encoder's chosen color
                // format is YUV420 planar; any other format keeps the default of 0.
                if (selectedColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    convertId = 1;
                }
                ImageTool.tonv12init(liveWidth, liveHeight, 8, 4, convertId);
                byte[] data = new byte[liveHeight * liveWidth * 4];
                byte[] yuv = new byte[liveHeight * liveWidth * 3 / 2];

                while (liveFlag) {
                    // acquireLatestImage skips any older frames, so the stream never falls behind
                    // the screen; the loop polls without sleeping.
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane plane = image.getPlanes()[0];

                        ByteBuffer buffer = plane.getBuffer();
                        buffer.rewind();
                        buffer.get(data);

                        ImageTool.tonv12(data, yuv, 8, 4);
                        rtmpWriter.feedData(yuv, liveWidth, liveHeight);

                        // Each image must be closed so the reader, which holds at most two, can
                        // hand out new ones.
                        image.close();
                    }
                }

                // Runs only after liveFlag is cleared; the display, its reader and the projection
                // are released before the writer stops.
                virtualDisplay.release();
                imageReader.close();
                mediaProjection.stop();

                rtmpWriter.stop();
            }
        }).start();
    }

    /**
     * -1 until the sensor first reports; updateOrientation then seeds it from the display
     * rotation.
     */
    private int deviceOrientation = -1;

    private void resetViewPostion(View view) {
        if (view != null) {
            view.setRotation(0);
            view.setTranslationX(0);
            view.setTranslationY(0);
        }
    }

    /**
     * Compares the display rotation with the device angle: a difference of exactly 90 degrees
     * turns the controls to -90 and marks the layout vertical, anything else turns them back. With
     * the display at rotation 1 (90 degrees), a device angle of 0 or 180 gives 90, while 270 gives
     * 180 and returns the landscape layout. The check on the top panel's rotation makes each turn
     * run only once.
     */
    private void updateOrientation() {
        int screenOrientation = getWindowManager().getDefaultDisplay().getRotation();
        if (deviceOrientation == -1) {
            deviceOrientation = screenOrientation * 90;
        }
        View settingView = null;
        if (commonSettingPopupWindow != null && commonSettingPopupWindow.isShowing()) {
            settingView = commonSettingPopupWindow.getContentView();
        }
        if (Math.abs(screenOrientation * 90 - deviceOrientation) == 90) {
            if (topControlLayout.getRotation() == 0) {
                Constants.mp4Orientation = MP4Writer4.ORIENTATION_VERTICAL;
                AnimatorSet animatorSet = new AnimatorSet();


                ObjectAnimator animator1 = ObjectAnimator.ofFloat(histBtn, "rotation", 0, -90);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(openFileBtn, "rotation", 0, -90);
                ObjectAnimator animator3 = ObjectAnimator.ofFloat(shareBtn, "rotation", 0, -90);
                ObjectAnimator animator4 = ObjectAnimator.ofFloat(topControlLayout, "rotation", 0, -90);
                // Moves the top panel's center to x = top + height/2 and its vertical center to
                // the middle of the screen, so after turning it sits along the left edge. With
                // left 200, width 800, top 0 and height 100, the X translation is -550.
                ObjectAnimator animator5 = ObjectAnimator.ofFloat(topControlLayout, "translationX", 0, (float) -(topControlLayout.getLeft() + 0.5 * topControlLayout.getWidth() - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight()));
                ObjectAnimator animator6 = ObjectAnimator.ofFloat(topControlLayout, "translationY", 0, (float) (Constants.screenHeight / 2.0f - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight()));

                // The open settings popup is turned at once, not animated, and its seekbars are
                // told they are rotated.
                if (settingView != null) {
                    settingView.setRotation(-90);
                    BubbleSeekBar seekbar = (BubbleSeekBar) settingView.findViewById(R.id.auto_params_seekbar);
                    if (seekbar != null) {
                        seekbar.setNeedRotate(true);
                    }
                    BubbleSeekBar seekbar1 = (BubbleSeekBar) settingView.findViewById(R.id.cooler_seekbar);
                    if (seekbar1 != null) {
                        seekbar1.setNeedRotate(true);
                    }
                }
                ObjectAnimator animator8 = ObjectAnimator.ofFloat(histViewContainer, "rotation", 0, -90);
                ObjectAnimator animator9 = ObjectAnimator.ofFloat(bottomControlLayout, "rotation", 0, -90);

                // The bottom panel's center ends half its height plus 2% of the screen height left
                // of the right panel; when the panels are hidden it goes a further right-panel
                // width to match where hideUI leaves it.
                ObjectAnimator animator10;
                if (mVisible) {
                    animator10 = ObjectAnimator.ofFloat(bottomControlLayout, "translationX",
                            0,
                            (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight))
                    );
                } else {
                    animator10 = ObjectAnimator.ofFloat(bottomControlLayout, "translationX", 0,
                            (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight)) + rightControlLayout.getWidth());
                }

                // Centers the rotated bottom panel vertically on the screen.
                ObjectAnimator animator11 = ObjectAnimator.ofFloat(bottomControlLayout, "translationY", 0,
                        (float) -(bottomControlLayout.getBottom() - Constants.screenHeight / 2.0f - 0.5 * bottomControlLayout.getHeight()));
                AnimatorSet.Builder builder = animatorSet.play(animator1).with(animator2).with(animator3).with(animator4).with(animator5).with(animator6).with(animator8).with(animator9).with(animator10).with(animator11);
                // Each slider's main view turns with the panels so its text reads the same way.
                if (controlViews != null) {
                    for (final AdjustControlViewV2 controlView : controlViews) {
                        final View mainView = controlView.getMainView();
                        if (mainView != null) {
                            ObjectAnimator animator = ObjectAnimator.ofFloat(mainView, "rotation", 0, -90);
                            builder.with(animator);
                        }
                    }
                }
                animatorSet.setDuration(500);
                animatorSet.start();
            }
        } else {
            // Returns everything to the landscape layout by playing the same animations backwards
            // from their rotated values to zero.
            if (topControlLayout.getRotation() == -90) {
                Constants.mp4Orientation = MP4Writer4.ORIENTATION_HORIZONTAL;
                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(histBtn, "rotation", -90, 0);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(openFileBtn, "rotation", -90, 0);
                ObjectAnimator animator3 = ObjectAnimator.ofFloat(shareBtn, "rotation", -90, 0);
                ObjectAnimator animator4 = ObjectAnimator.ofFloat(topControlLayout, "rotation", -90, 0);

                if (settingView != null) {
                    settingView.setRotation(0);
                    BubbleSeekBar seekbar = (BubbleSeekBar) settingView.findViewById(R.id.auto_params_seekbar);
                    if (seekbar != null) {
                        seekbar.setNeedRotate(false);
                    }
                    BubbleSeekBar seekbar1 = (BubbleSeekBar) settingView.findViewById(R.id.cooler_seekbar);
                    if (seekbar1 != null) {
                        seekbar1.setNeedRotate(false);
                    }
                }
                ObjectAnimator animator5 = ObjectAnimator.ofFloat(topControlLayout, "translationX",
                        (float) -(topControlLayout.getLeft() + 0.5 * topControlLayout.getWidth() - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight())
                        , 0);
                ObjectAnimator animator6 = ObjectAnimator.ofFloat(topControlLayout, "translationY",
                        (float) (Constants.screenHeight / 2.0f - topControlLayout.getTop() - 0.5 * topControlLayout.getHeight())
                        , 0);
                ObjectAnimator animator8 = ObjectAnimator.ofFloat(histViewContainer, "rotation", -90, 0);
                ObjectAnimator animator9 = ObjectAnimator.ofFloat(bottomControlLayout, "rotation", -90, 0);
                ObjectAnimator animator10;
                if (mVisible) {
                    animator10 = ObjectAnimator.ofFloat(bottomControlLayout, "translationX",
                            (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight)),
                            0);
                } else {
                    animator10 = ObjectAnimator.ofFloat(bottomControlLayout, "translationX",
                            (float) (rightControlLayout.getLeft() - (bottomControlLayout.getLeft() + 0.5 * bottomControlLayout.getWidth() + 0.5 * bottomControlLayout.getHeight() + 0.02 * Constants.screenHeight)) + rightControlLayout.getWidth(),
                            0);
                }
                ObjectAnimator animator11 = ObjectAnimator.ofFloat(bottomControlLayout, "translationY",
                        (float) -(bottomControlLayout.getBottom() - Constants.screenHeight / 2.0f - 0.5 * bottomControlLayout.getHeight()),
                        0);
                AnimatorSet.Builder builder = animatorSet.play(animator1).with(animator2).with(animator3).with(animator4).with(animator5).with(animator6).with(animator8).with(animator9).with(animator10).with(animator11);
                if (controlViews != null) {
                    for (final AdjustControlViewV2 controlView : controlViews) {
                        final View mainView = controlView.getMainView();
                        if (mainView != null) {
                            ObjectAnimator animator = ObjectAnimator.ofFloat(mainView, "rotation", -90, 0);
                            builder.with(animator);
                        }
                    }
                }
                animatorSet.setDuration(500);
                animatorSet.start();
            }

        }
    }

}
