/*
 * Streams frames from the camera SDK into a ring buffer on one thread, and on a second thread
 * turns each frame into a display image and histogram and writes JPEG, FITS, MP4, AVI or SER files
 * while a picture or video flag is raised. setResolution must run before startProduce, because the
 * buffers are sized from the stored width, height and color setting. stopProduce joins both
 * threads before it frees the buffers. setTakePictureFlag and setTakeVideoFlag call setLimit to
 * reset the counters and build a dated file path before they raise their flag, and the save thread
 * lowers the flag when the count or time limit is reached. snap takes a single exposure on the
 * caller's thread, and AudioCollectThread hands microphone PCM to FLVWriter.
 */
package com.ixvivio.smartcontroller.Entity;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.norsarex.ASIConstants;
import com.norsarex.ASIImageBuffer;
import com.norsarex.ASIROIFormat;
import com.norsarex.ASIReturnType;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.Interface.GetFrameListener;
import com.ixvivio.smartcontroller.MyApplication;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.utils.LogUtil;
import com.ixvivio.smartcontroller.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Frame pipeline. GetDataThread reads camera frames into a ring buffer, and DataSaveThread takes
 * them out, debayers into mImageData and saves pictures or video according to the flags. The flags
 * that callers set are volatile; counters are plain fields shared between callers and both threads.
 */
public class DataManager {
    private String LOG_TAG = getClass().getSimpleName();
    //线程检查标志位
    public volatile boolean threadFlag = false;
    //处理后的图像数据
    private byte[] mImageData;
    /**
     * Copy target for getImageData. It is allocated only when the display scale equals the frame
     * size; otherwise it stays null and getImageData resizes instead.
     */
    private byte[] mImageData2;
    //记录帧宽
    private int mWidth;
    //记录帧高
    private int mHeight;
    //帧类型
    public int mType;
    //SDK处理得到数据的帧率
    private float getDataFps;
    //数据句柄
    private DataHandler dataHandler;
    //数据缓冲区大小
    public int size;
    //拍照标志位
    private volatile boolean take_picture_flag;
    //录像标志位
    private volatile boolean take_video_flag;
    //录像文件头是否已写入
    private boolean header_trailer_flag;
    //录像保存格式
    private int videoSaveFormat;
    //当前保存文件路径
    private String filePath;
    //读取ASI的线程
    public GetDataThread getDataThread;
    //处理数据的线程
    public DataSaveThread handleDataThread;
    //从缓冲区取出的原始数据
    private byte[] bytes;
    //原始数据缓冲区
    private RingBuffer imgRingBuffer;
    //从ASI读取数据缓冲
    private ASIImageBuffer imgBuffer;
    //ROI帧格式
    private ASIROIFormat format;
    //硬件是彩色
    private boolean isColorCam;
    //Bayer排列
    public int debayer_pattern = -1;
    //直方图数据
    private byte[] mHistData = new byte[256 * 256 * 4];
    //相机接口
    private ZwoCamera camera;
    //上次帧时间
    private long lastGetDataTime = 0;
    //存储文件最终路径
    private String realSavePath = "";
    //限制类型：0=单次   1=按张(拍照)/按时间(录像)   2=按帧数(录像)
    private int limitType = 0;
    //按张拍摄张数
    private int[] frames = {100, 200, 500, 1000, 2000, 3000, 5000};
    //按张拍摄已拍张数
    private int saveFrameCount = 0;
    //按张拍摄目标张数
    private int totalFrameCount = 0;
    //上张图片时间
    private long lastFrameTime;
    //是否计算直方图
    public boolean show_hist_flag;
    //按时间拍摄
    private int[] times = new int[]{10, 20, 30, 60, 90, 120, 180};
    //总时长
    private long totalTimeLimit;
    //起始时间
    private long timeLimitStartTime;
    //拍照间隔时间
    private int picIntervalTime;

    /**
     * Frames counted by GetDataThread over windows of at least 1000 ms. stopProduce resets it to
     * 0.
     */
    public float getDataFps() {
        return getDataFps;
    }

    //设置匹配帧
    public void setResolution(int width, int height, int imgType) {
        // The width, height and type stored here are later used by initImageBuffer to size
        // mImageData, so this must be called before startProduce or snap.
        format = new ASIROIFormat(width, height, 1, imgType);
        mWidth = width;
        mHeight = height;
        mType = imgType;
    }

    //设置接收帧数据句柄
    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    //设置拿帧时回调
    private GetFrameListener listener;

    /**
     * The listener runs on GetDataThread after each successful read and before the frame enters
     * the ring buffer, so anything slow in it delays the next read.
     */
    public void setGetFrameListener(GetFrameListener listener) {
        this.listener = listener;
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }

    //初始化临时缓冲区
    private void initImageBuffer(int size) {
        // size is the raw frame byte count used by bytes, the ring buffer and the SDK buffer,
        // while mImageData is sized from mWidth and mHeight: 3 bytes a pixel for color and 1 for
        // mono. For example, 1920×1080 color gives 6,220,800 bytes.
        this.size = size;
        //分配ASI读的空间
        bytes = new byte[size];
        //分配生产数据空间
        imgRingBuffer = new RingBuffer(size);
        //分配数组缓冲
        imgBuffer = ASIImageBuffer.allocate(size);
        //分配计算结果缓冲区
        if (isColorCam) {
            mImageData = new byte[mWidth * mHeight * 3];
        } else {
            mImageData = new byte[mWidth * mHeight];
        }

        // The copy buffer is needed only in the same-size case, because the resize path returns
        // the array that ImageTool.resize gives back.
        if (Constants.scaleWidth == mWidth && Constants.scaleHeight == mHeight) {
            mImageData2 = new byte[mImageData.length];
        }
    }

    //回收临时缓冲区
    private void releaseBuffer() {
        // Locking on this object keeps getImageData and the debayer step in DataSaveThread from
        // using the arrays while they are being set to null.
        synchronized (this) {
            bytes = null;
            //回收原始数据
            imgRingBuffer = null;
            imgBuffer = null;
            mImageData = null;
            mImageData2 = null;
        }
    }

    //启动数据流生产端
    public void startProduce(ZwoCamera camera, int size) {
        // The camera may be null; the streaming threads then start anyway, and GetDataThread only
        // rechecks threadFlag.
        this.camera = camera;
        if (camera != null) {
            camera.startVideoCapture();
        }
        if (Constants.property.getIsColorCam() == 1) {
            isColorCam = true;
        } else {
            isColorCam = false;
        }
        // threadFlag is raised and the buffers are allocated before either thread starts, since
        // both loops read them from their first pass.
        threadFlag = true;
        initImageBuffer(size);
        //从ASI读数据的线程
        getDataThread = new GetDataThread();
        getDataThread.start();
        //处理数据的线程
        handleDataThread = new DataSaveThread();
        handleDataThread.start();
    }

    /**
     * 从缓冲区取一帧原始数据
     */
    private ASIReturnType getData() {
        // Returns null when no ring buffer exists. Otherwise it returns an ASIReturnType that
        // wraps the shared bytes array, with code 0 when a frame was taken and a nonzero code when
        // none was.
        ASIReturnType ret;
        {
            if (imgRingBuffer == null) {
                ret = null;
            } else {
                boolean succ = imgRingBuffer.get(bytes);
                if (succ) {
                    ret = new ASIReturnType(bytes, 0);
                } else {
                    ret = new ASIReturnType(bytes, 17);
                }
            }
        }
        return ret;
    }

    /**
     * 计算缩放
     */
    public byte[] getImageData() {
        // Holds the same lock that DataSaveThread holds while debayering, so the caller never gets
        // a half-written image.
        synchronized (this) {
            byte[] ret;
            if (mImageData == null) {
                ret = null;
            } else {
                if (Constants.scaleWidth == mWidth && Constants.scaleHeight == mHeight) {
                    // The same mImageData2 array is returned on every call, so a later call
                    // overwrites what an earlier caller holds.
                    System.arraycopy(mImageData, 0, mImageData2, 0, mImageData.length);
                    ret = mImageData2;
                } else {
                    // Scales from mWidth×mHeight to the display size at 8 bits a sample, with 3
                    // channels for color and 1 for mono.
                    ret = ImageTool.resize(mImageData, mWidth, mHeight, Constants.scaleWidth, Constants.scaleHeight, 8, isColorCam ? 3 : 1);
                }
            }
            return ret;
        }
    }

    /**
     * 获得直方图信息
     */
    public byte[] getHistData() {
        // The array is shared and rewritten by each debayer call, and only while show_hist_flag is
        // set; otherwise it keeps its old contents.
        return mHistData;
    }

    //停止数据采集
    public void stopProduce() {
        // Lowering the flag ends both loops after their current pass. GetDataThread may still wait
        // up to its 1000 ms read timeout before it notices.
        threadFlag = false;
        if (camera != null) {
            camera.stopVideoCapture();
        }
        long startTime = System.currentTimeMillis();
        try {
            if (getDataThread != null) {
                getDataThread.join();
            }
            if (getDataThread != null) {
                handleDataThread.join();
            }
            getDataThread = null;
            handleDataThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        getDataFps = 0;

        // The buffers are freed only after the joins, so neither thread sees them turn null in the
        // middle of a pass.
        releaseBuffer();
    }

    //单次曝光拍摄
    public void snap() {
        // Blocks the calling thread until the exposure ends, and posts a toast event if the
        // exposure cannot start.
        ASIConstants.ASI_ERROR_CODE ret = camera.startExposure(false);
        if (ret.intVal != ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
            EventBus.getDefault().post(new MessageEvent("Snap Error:" + ret.intVal, MessageEvent.TOAST_EVENT, null));
        } else {
            int statusValue;
            //等待曝光结束
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ASIReturnType expStatusResult = camera.getExpStatus();
                // The status is polled every 100 ms; any status other than working ends the wait,
                // and only success goes on to read the data.
                ASIConstants.ASI_EXPOSURE_STATUS status = (ASIConstants.ASI_EXPOSURE_STATUS) expStatusResult.getObj();
                statusValue = status.value;
            } while (statusValue == ASIConstants.ASI_EXPOSURE_STATUS.ASI_EXP_WORKING);
            if (statusValue != ASIConstants.ASI_EXPOSURE_STATUS.ASI_EXP_SUCCESS) {
                EventBus.getDefault().post(new MessageEvent("exposure failed" + statusValue, MessageEvent.TOAST_EVENT, null));
                EventBus.getDefault().post(new MessageEvent(null, MessageEvent.SNAP_FINISH_EVENT, null));
            } else {
                // The image size is taken from the camera's current ROI rather than from the
                // fields set by setResolution.
                ASIReturnType roiFormatResult = camera.getROIFormat();
                if (roiFormatResult.getErrorCode().intVal == ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
                    ASIROIFormat roiFormat = (ASIROIFormat) roiFormatResult.getObj();
                    int w = roiFormat.getImgWidth();
                    int h = roiFormat.getImgHeight();
                    int imgType = roiFormat.getImgType();
                    int imageSize = 0;
                    // 1, 3 or 2 bytes a pixel for types 0, 1 and 2. For example, 1920×1080 type 1
                    // needs 6,220,800 bytes.
                    if (imgType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8) {
                        imageSize = w * h;
                    } else if (imgType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RGB24) {
                        imageSize = w * h * 3;
                    } else if (imgType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW16) {
                        imageSize = w * h * 2;
                    }
                    // Reallocates every buffer for this exposure. mImageData is still sized from
                    // mWidth and mHeight, not from w and h.
                    initImageBuffer(imageSize);
                    ASIConstants.ASI_ERROR_CODE dataResult = camera.getDataAfterExp(imgBuffer, imageSize);
                    if (dataResult.intVal == ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
                        // Copies the SDK buffer into bytes, so debayer works on a plain Java
                        // array.
                        imgBuffer.getmByteBuffer().get(bytes);
                        int pattern = -1;
                        if (isColorCam) {
                            //彩色相机
                            pattern = debayer_pattern;
                            if (Constants.needFlipHoriz) {
                                // With debayer_pattern 1, a horizontal flip gives (1 + 2) % 4 = 3,
                                // and a vertical flip then gives 3 − 3 = 0. Mono cameras keep −1.
                                pattern = (pattern + 2) % 4;
                            }
                            if (Constants.needFlipVertical) {
                                pattern = 3 - pattern;
                            }
                        }
                        //计算彩色图片与直方图
                        ImageTool.debayer(bytes, mImageData, mHistData, mWidth, mHeight, mType, pattern, show_hist_flag ? 1 : 0);
                    } else {
                        EventBus.getDefault().post(new MessageEvent("getDataAfterExp error:" + dataResult.intVal, MessageEvent.TOAST_EVENT, null));
                    }
                    // The finish event goes out whether or not the data read succeeded, so
                    // listeners can always leave the snap state.
                    EventBus.getDefault().post(new MessageEvent(null, MessageEvent.SNAP_FINISH_EVENT, null));
                }
            }
        }
    }

    //获取数据线程
    public class GetDataThread extends Thread {

        @Override
        public void run() {
            int frameCount = 0;
            while (threadFlag) {
                int ret;
                if (camera == null) {
                } else {
                    // The SDK read is serialized through a shared lock that other users of the
                    // camera also take.
                    Constants.lock.lock();
                    try {
                        //读取一帧
                        ret = camera.getVideoData(imgBuffer, size, 1000).intVal;
                    } finally {
                        Constants.lock.unlock();//释放锁
                    }
                    // A code of 0 means a full frame is in imgBuffer; any other code just closes
                    // the FPS window if it has elapsed.
                    if (ret == 0) {
                        if (listener != null) {
                            listener.onGetFrame();
                        }
                        //计帧
                        frameCount++;
                        //计时
                        long currentTime = System.currentTimeMillis();
                        //初始化时间
                        if (lastGetDataTime == 0) {
                            // The first frame starts the timing window, so the first rate is
                            // measured from that frame, not from thread start.
                            lastGetDataTime = currentTime;
                        }
                        //生产一帧
                        imgRingBuffer.put(imgBuffer.getmByteBuffer());

                        //计FPS
                        if (currentTime - lastGetDataTime >= 1000) {
                            // For example, 25 frames read within a 1000 ms window set getDataFps
                            // to 25 and start a new window.
                            getDataFps = frameCount;
                            frameCount = 0;
                            lastGetDataTime = currentTime;
                        }
                    } else {
                        // Failed reads also close the window, so when frames stop arriving the
                        // rate falls to 0 after about one second instead of keeping its last
                        // value.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastGetDataTime >= 1000) {
                            getDataFps = frameCount;
                            frameCount = 0;
                            lastGetDataTime = currentTime;
                        }
                    }
                }
            }
        }
    }

    //处理数据线程
    public class DataSaveThread extends Thread {
        //计算结果缓冲
        byte[] output = null;
        //rtmp
        RtmpWriter rtmpWriter = null;
        //初始状态
        boolean mp4InitRet = true;

        /**
         * Each pass takes at most one frame, debayers it under the lock, then runs the picture
         * step and the video step. The video step ends the pass early, so file trailers are
         * written on a later pass.
         */
        @Override
        public void run() {
            //主循环
            while (threadFlag) {
                if (imgRingBuffer == null) {
                } else {
                    long startTime = System.currentTimeMillis();
                    //消费一帧
                    boolean isNewFrame = imgRingBuffer.get(bytes);
                    //获取一帧数据
                    byte[] rawdata = bytes;
                    // bytes is set to null only by releaseBuffer, which runs after this thread has
                    // been joined.
                    if (rawdata != null) {
                        int pattern = -1;
                        // The flip adjustment matches the one in snap, and the result is also
                        // passed to FITWriter and SERWriter so saved files carry the adjusted
                        // pattern.
                        synchronized (DataManager.this) {
                            long startTime1 = System.currentTimeMillis();
                            if (isColorCam) {
                                //彩色相机
                                pattern = debayer_pattern;
                                if (Constants.needFlipHoriz) {
                                    pattern = (pattern + 2) % 4;
                                }
                                if (Constants.needFlipVertical) {
                                    pattern = 3 - pattern;
                                }
                            }
                            // Debayer runs only for a new frame, so otherwise mImageData keeps the
                            // last computed image, and the MP4 writer may encode it again.
                            if (isNewFrame) {
                                long startTime2 = System.currentTimeMillis();
                                //计算彩色图片与直方图
                                ImageTool.debayer(rawdata, mImageData, mHistData, mWidth, mHeight, mType, pattern, show_hist_flag ? 1 : 0);
                            }
                        }
                        // && binds tighter than ||, so the first picture is always taken. Later
                        // ones are taken only in limitType 1, once picIntervalTime ms have passed
                        // since the last. With limitType 0, totalFrameCount is 1, so one picture
                        // ends the run.
                        if (take_picture_flag) {
                            //拍照
                            //拍照计数与时间判断，保证第一张拍后等时间间隔
                            if (saveFrameCount == 0 || limitType == 1 && System.currentTimeMillis() - lastFrameTime >= picIntervalTime) {
                                //记录上次拍照时间
                                lastFrameTime = System.currentTimeMillis();
                                // In limitType 1 each picture gets a four-digit suffix:
                                // saveFrameCount 0 gives _0001 and 41 gives _0042.
                                if (limitType == 1) {
                                    //分张计数
                                    filePath = realSavePath + String.format("_%04d", saveFrameCount + 1);
                                } else {
                                    filePath = realSavePath;
                                }
                                // Index 0 saves JPEG, 1 saves FITS, and 2 saves FITS and then a
                                // JPEG beside it.
                                int index = CameraSettingHelper.getPicSaveFormat();
                                String colorSpace = "";
                                if (index == 0) {
                                    filePath = filePath + ".jpg";
                                }
                                if (index == 1) {
                                    filePath = filePath + ".fits";
                                }
                                if (index == 2) {
                                    filePath = filePath + ".fits";
                                }
                                //FIT数据
                                if (index == 1) {
                                    //FIT二进制数据
                                    colorSpace = getColorSpaceStringByType(mType);
                                    // FITS stores the raw, undebayered sensor bytes, while the
                                    // JPEG branches save the debayered mImageData.
                                    FITWriter.init(filePath, mWidth, mHeight, mType, pattern, "'" + Constants.camName + "'", Constants.cameraTemp + "", CameraSettingHelper.getControlValue(camera, ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE) + "", CameraSettingHelper.getControlValue(camera, ASIConstants.ASI_CONTROL_TYPE.ASI_GAIN) + "", (CameraSettingHelper.getBin() + 1) + "");
                                    FITWriter.writeframe(rawdata);
                                    FITWriter.writetrailer();
                                } else if (index == 2) {
                                    //FIT+JPG
                                    colorSpace = getColorSpaceStringByType(mType);
                                    FITWriter.init(filePath, mWidth, mHeight, mType, pattern, "'" + Constants.camName + "'", Constants.cameraTemp + "", CameraSettingHelper.getControlValue(camera, ASIConstants.ASI_CONTROL_TYPE.ASI_EXPOSURE) + "", CameraSettingHelper.getControlValue(camera, ASIConstants.ASI_CONTROL_TYPE.ASI_GAIN) + "", (CameraSettingHelper.getBin() + 1) + "");
                                    FITWriter.writeframe(rawdata);
                                    FITWriter.writetrailer();
                                    // The JPEG path is made from the FITS path by swapping the
                                    // extension text.
                                    filePath = filePath.replace("fits", "jpg");
                                    RawToBitMap.saveMyBitmap(mImageData, filePath, mWidth, mHeight, 8, isColorCam ? 3 : 1);
                                } else {
                                    //JPG
                                    RawToBitMap.saveMyBitmap(mImageData, filePath, mWidth, mHeight, 8, isColorCam ? 3 : 1);
                                    // These color-space strings go only into the settings text
                                    // file written when the run ends.
                                    if (isColorCam) {
                                        colorSpace = "RGB32 compressed";
                                    } else {
                                        colorSpace = "Gray8 compressed";
                                    }
                                }
                                // Records the path of the newest picture; in limitType 1 this is
                                // the last numbered file.
                                Constants.lastFilePath = filePath;
                                saveFrameCount++;
                                // The run ends on the pass that reaches the target: the flag is
                                // cleared, a finish event is posted and one settings file is
                                // written for the whole run.
                                if (saveFrameCount >= totalFrameCount) {
                                    take_picture_flag = false;
                                    EventBus.getDefault().post(new MessageEvent(null, MessageEvent.RECORDING_PICTURE_FINISH_EVENT, null));
                                    // In limitType 1 the settings file name is appended directly
                                    // to the time-stamp base; otherwise it gets a leading dot, as
                                    // in video mode.
                                    if (limitType == 1) {
                                        CameraSettings.writeToFile(realSavePath + "CameraSettings.txt", camera, Constants.camName, mWidth, mHeight, colorSpace);
                                    } else {
                                        CameraSettings.writeToFile(realSavePath + ".CameraSettings.txt", camera, Constants.camName, mWidth, mHeight, colorSpace);
                                    }
                                }
                            }
                        }
                        if (take_video_flag) {
                            //录像开始前初始化文件头
                            if (!header_trailer_flag) {
                                // Runs on the first pass after the video flag is raised and opens
                                // the writer or writers chosen by the video save format.
                                boolean initRet = true;
                                // The format is stored in videoSaveFormat, so the frame and
                                // trailer steps use the format chosen at start even if the setting
                                // changes during recording.
                                int index = CameraSettingHelper.getVideoSaveFormat();
                                videoSaveFormat = index;
                                String colorSpace = "";
                                filePath = realSavePath;
                                if (index == 0) {
                                    //MP4
                                    //初始化视频
                                    filePath = filePath + ".mp4";
                                    // Only this MP4-only branch can set initRet to false, and that
                                    // cancels the recording before any frame is written.
                                    initRet = MP4Writer4.init(filePath, mWidth, mHeight, isColorCam ? 3 : 1, Constants.mp4Orientation);

                                    if (!initRet) {
                                        EventBus.getDefault().post(new MessageEvent(null, MessageEvent.RECORDING_VIDEO_FINISH_EVENT, false));
                                        EventBus.getDefault().post(new MessageEvent(MyApplication.getContext().getResources().getString(R.string.unsupported_resolution), MessageEvent.TOAST_EVENT, null));
                                    }
                                    colorSpace = "YV12";
                                } else if (index == 1) {
                                    //AVI / SER
                                    if (mType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8) {
                                        //AVI
                                        filePath = filePath + ".avi";
                                        // AVI is used only for RAW8 frames. Every other type,
                                        // including RAW16, is written as SER with the Bayer
                                        // pattern.
                                        AVIWriter.init(filePath, mWidth, mHeight, ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8);
                                    } else {
                                        //SER
                                        filePath = filePath + ".ser";
                                        SERWriter.init(filePath, mWidth, mHeight, mType, pattern);
                                    }
                                    colorSpace = getColorSpaceStringByType(mType);
                                } else if (index == 2) {
                                    //MP4 + AVI /SER
                                    filePath = filePath + ".mp4";
                                    // In the combined format, a failed MP4 init only disables the
                                    // MP4 part through mp4InitRet. The AVI/SER stream still starts
                                    // because initRet stays true.
                                    mp4InitRet = MP4Writer4.init(filePath, mWidth, mHeight, isColorCam ? 3 : 1, Constants.mp4Orientation);
                                    if (!mp4InitRet) {
                                        EventBus.getDefault().post(new MessageEvent(MyApplication.getContext().getResources().getString(R.string.unsupported_resolution), MessageEvent.TOAST_EVENT, null));
                                    }
                                    if (mType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8) {
                                        //AVI
                                        filePath = filePath.replace("mp4", "avi");
                                        AVIWriter.init(filePath, mWidth, mHeight, ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8);
                                    } else {
                                        //SER
                                        filePath = filePath.replace("mp4", "ser");
                                        SERWriter.init(filePath, mWidth, mHeight, mType, pattern);
                                    }
                                    colorSpace = getColorSpaceStringByType(mType);
                                }

                                // For formats 1 and 2, initRet stays true, so only a failed
                                // MP4-only init clears both flags here. The later steps then skip
                                // the frame write and trailer, because the header flag is false.
                                header_trailer_flag = initRet;
                                take_video_flag = initRet;
                                if (initRet) {
                                    // Named from the time-stamp base, for example
                                    // base.CameraSettings.txt, which the MP4 failure path below
                                    // removes again.
                                    CameraSettings.writeToFile(realSavePath + ".CameraSettings.txt", camera, Constants.camName, mWidth, mHeight, colorSpace);
                                }
                            }

                            //写一帧
                            if (videoSaveFormat == 0 && header_trailer_flag) {
                                //MP4
                                if (!MP4Writer4.writeframe(mImageData)) {
                                    // A failed MP4 write ends the recording at once: it posts a
                                    // failed finish event, clears both flags and closes the file,
                                    // and so skips the normal trailer step.
                                    EventBus.getDefault().post(new MessageEvent(null, MessageEvent.RECORDING_VIDEO_FINISH_EVENT, false));
                                    EventBus.getDefault().post(new MessageEvent(MyApplication.getContext().getResources().getString(R.string.unsupported_resolution), MessageEvent.TOAST_EVENT, null));
                                    take_video_flag = false;
                                    header_trailer_flag = false;
                                    MP4Writer4.writetrailer();

                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    // Replacing mp4 in base.mp4 gives base.CameraSettings.txt, the
                                    // settings file written when the header was created.
                                    File file1 = new File(filePath.replace("mp4", "CameraSettings.txt"));
                                    if (file1.exists()) {
                                        file1.delete();
                                    }
                                }
                            } else if (videoSaveFormat == 1) {
                                //raw
                                if (isNewFrame) {
                                    if (mType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8) {
                                        AVIWriter.writeframe(rawdata);
                                    } else {
                                        // SER frames are written only while free space covers the
                                        // frame plus 30 MiB. A 1920×1080 RAW16 frame of 4,147,200
                                        // bytes needs 35,604,480 bytes free.
                                        long availableSize = StorageUtils.getAvailableSize(Constants.selectedPath);
                                        if (availableSize >= rawdata.length + 30 * 1024 * 1024) {
                                            SERWriter.writeframe(rawdata);
                                        } else {
                                            // Low space only clears the flag; the trailer is then
                                            // written on the next pass by the stop step.
                                            take_video_flag = false;
                                        }
                                    }
                                }
                            } else if (videoSaveFormat == 2) {
                                //mp4 + raw
                                if (mp4InitRet && !MP4Writer4.writeframe(mImageData)) {
                                    // In the combined format, an MP4 write failure closes the MP4
                                    // file while the AVI or SER stream keeps recording.
                                    EventBus.getDefault().post(new MessageEvent(MyApplication.getContext().getResources().getString(R.string.unsupported_resolution), MessageEvent.TOAST_EVENT, null));
                                    MP4Writer4.writetrailer();
                                }
                                if (isNewFrame) {
                                    if (mType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8) {
                                        AVIWriter.writeframe(rawdata);
                                    } else {
                                        long availableSize = StorageUtils.getAvailableSize(Constants.selectedPath);
                                        if (availableSize >= rawdata.length + 30 * 1024 * 1024) {
                                            SERWriter.writeframe(rawdata);
                                        } else {
                                            take_video_flag = false;
                                        }
                                    }
                                }
                            }
                            // This counts new camera frames, not loop passes, so repeated MP4
                            // frames don't count toward a limitType 2 target. Because of the
                            // continue below, the trailer is written only on a later pass after
                            // take_video_flag goes false. Clear the video flag while threadFlag is
                            // still true.
                            if (isNewFrame) {
                                saveFrameCount++;
                            }
                            // limitType 2 stops on the pass where the count of new frames equals
                            // the target; for example, a target of 500 stops after the 500th new
                            // frame.
                            if (limitType == 2) {
                                if (saveFrameCount == totalFrameCount) {
                                    take_video_flag = false;
                                }
                            } else if (limitType == 1) {
                                // The clock starts in setLimit when the flag is raised, so 60
                                // seconds allows 60000 ms from that call, not from the first
                                // frame. limitType 0 has no check here and runs until a caller
                                // clears the flag.
                                if (System.currentTimeMillis() - timeLimitStartTime >= totalTimeLimit) {
                                    take_video_flag = false;
                                }
                            }
                            //停止录像在下一轮循环处理
                            continue;
                        }
                        //停止录像
                        if (!take_video_flag && header_trailer_flag) {
                            //写尾块
                            if (videoSaveFormat == 0) {
                                //MP4
                                MP4Writer4.writetrailer();
                            } else if (videoSaveFormat == 1) {
                                //RAW
                                if (mType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8) {
                                    // The trailer is chosen from the format stored when the header
                                    // was written, so it matches the writers that were opened.
                                    AVIWriter.writetrailer();
                                } else {
                                    SERWriter.writetrailer();
                                }
                            } else if (videoSaveFormat == 2) {
                                MP4Writer4.writetrailer();
                                if (mType == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8) {
                                    AVIWriter.writetrailer();
                                } else {
                                    SERWriter.writetrailer();
                                }
                            }
                            // For the combined format this is the AVI or SER path, because
                            // filePath was last changed to that extension at init.
                            Constants.lastFilePath = filePath;
                            // Clearing the flag makes the trailer step run only once per
                            // recording.
                            header_trailer_flag = false;
                            EventBus.getDefault().post(new MessageEvent(null, MessageEvent.RECORDING_VIDEO_FINISH_EVENT, null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only RAW8 and RAW16 get a name; any other type, RGB24 and Y8 included, gives Unknown.
     */
    public static String getColorSpaceStringByType(int imgType) {
        String colorSpace = "Unknown";
        switch (imgType) {
            case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8:
                colorSpace = "RAW8";
                break;
            case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RGB24:
                break;
            case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW16:
                colorSpace = "RAW16";
                break;
            case ASIConstants.ASI_IMG_TYPE.ASI_IMG_Y8:
                break;
        }
        return colorSpace;
    }

    //音频采集线程
    public class AudioCollectThread extends Thread {
        private AudioRecord record;
        private int bufferSize;
        private int oneFrameSize;
        /**
         * The audio is recorded as 44100 Hz mono 16-bit PCM from the microphone.
         */
        private int frequence = 44100;
        private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        private volatile boolean runFlag = true;
        private byte[] buffer;

        /**
         * init must be called before start, because run uses record and buffer at once.
         */
        public void init() {
            // The minimum buffer size also serves as the normal read length in run.
            bufferSize = AudioRecord.getMinBufferSize(frequence, channelConfig, audioEncoding);//计算最小缓冲区
            // Audio is collected into chunks of this many bytes before each chunk is handed to
            // FLVWriter.
            oneFrameSize = 882000;

            record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence, channelConfig, audioEncoding, bufferSize);//创建AudioRecorder对象
            buffer = new byte[oneFrameSize];
        }

        @Override
        public void run() {
            int total = 0;
            record.startRecording();
            while (runFlag) {
                int bufferReadResult;
                // The last read is trimmed so that total lands exactly on the chunk size. For
                // example, with bufferSize 4096 and total 880000, 4096 + 880000 exceeds 882000, so
                // only 2000 bytes are requested.
                if (bufferSize + total > oneFrameSize) {
                    bufferReadResult = record.read(buffer, total, oneFrameSize - total);
                } else {
                    bufferReadResult = record.read(buffer, total, bufferSize);
                }
                // A negative result is an error code, so it is logged and adds nothing to total.
                if (bufferReadResult >= 0) {
                    total += bufferReadResult;
                } else {
                    LogUtil.e("bufferReadResult:" + bufferReadResult);
                }
                LogUtil.e("total size " + total);
                // The equality test works because reads never pass the chunk end. The full chunk
                // is passed on, and filling restarts at 0.
                if (total == buffer.length) {
                    FLVWriter.setAudioFrame(buffer, buffer.length);
                    total = 0;
                    LogUtil.e("setAudioFrame size " + buffer.length);
                }
            }
            // The recorder is stopped and released on this thread after stopCollect ends the loop.
            record.stop();
            record.release();

        }

        /**
         * The loop ends after the current read; run then stops and releases record.
         */
        public void stopCollect() {
            runFlag = false;
        }
    }

    //工作状态
    //0= 空闲
    //1= 正在拍照或录像
    public static final int STATE_IDLE = 0;
    /**
     * The setters below change state only to STATE_WORKING; setState is the only way back to
     * STATE_IDLE.
     */
    public static final int STATE_WORKING = 1;
    private int state = STATE_IDLE;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * 设置录像或拍摄预设
     *
     * @param picOrVideo true为拍照，false为录像
     */
    public void setLimit(boolean picOrVideo) {
        //已保存数据
        saveFrameCount = 0;
        //总共将要保存的帧数
        totalFrameCount = 0;
        // Every counter and limit is reset first, so values from an earlier picture or video run
        // never carry over.
        picIntervalTime = 0;
        timeLimitStartTime = 0;
        lastFrameTime = 0;
        totalTimeLimit = 0;

        if (picOrVideo) {
            //根据设置获取限制
            limitType = CameraSettingHelper.getPicLimitType();
            // A single picture is a target of 1, so the save thread clears the flag after the
            // first file.
            if (limitType == 0) {
                //单张
                totalFrameCount = 1;
            } else if (limitType == 1) {
                //按帧数计算退出
                totalFrameCount = CameraSettingHelper.getPicLimitFrames();
                // The interval setting is in seconds; 5 becomes 5000 ms between pictures.
                picIntervalTime = CameraSettingHelper.getPicIntervalSeconds() * 1000;
            }
        } else {
            //录像
            limitType = CameraSettingHelper.getVideoLimitType();
            if (limitType == 0) {
                // The video loop checks only limitTypes 1 and 2, so this target of 1 does not stop
                // a limitType 0 recording.
                totalFrameCount = 1;
            } else if (limitType == 1) {
                //按录制时间计算退出
                totalTimeLimit = CameraSettingHelper.getVideoLimitSeconds() * 1000;
                // The start time is taken here, when the flag is about to be raised, not when the
                // first frame is written.
                timeLimitStartTime = System.currentTimeMillis();
            } else if (limitType == 2) {
                //按帧数计算退出
                totalFrameCount = CameraSettingHelper.getVideoLimitFrames();
            }
        }
        //定义文件名
        File[] files = MyApplication.getContext().getExternalFilesDirs(null);
        // The external storage folders are only logged; the save path comes from
        // Constants.savePath.
        for (File f : files) {
            LogUtil.e(String.format("getExternalFilesDirs path:%s", f.getAbsolutePath()));
        }
        //按当前日期(yyMMdd)建立子目录
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyMMdd");
        // Files go into a per-day folder named yyMMdd under savePath, and that folder is also
        // copied to Constants.subPath.
        realSavePath = Constants.savePath + simpleDateFormat1.format(new Date()) + "/";
        File f = new File(realSavePath);
        if (!f.exists()) {
            // A failed mkdirs is only logged along with whether the folder is writable; the
            // writers then try to use the path anyway.
            if (!f.mkdirs()) {
                LogUtil.e(String.format("w:%s path:%s", f.canWrite(), f.getAbsolutePath()));
            }
        }
        //赋值给子文件名
        Constants.subPath = new String(realSavePath);
        //按时间戳命名文件
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HHmmssSSS");
        // The base name is the folder plus HHmmssSSS; the writers add suffixes and extensions such
        // as _0001, .jpg or .mp4.
        realSavePath += simpleDateFormat2.format(new Date());
    }

    public void setTakePictureFlag(boolean b) {
        // setLimit runs before the volatile flag is written, so once DataSaveThread reads the
        // raised flag it also sees the reset counters and the new path.
        if (b) {
            //重置拍摄张数
            setLimit(true);
        }
        take_picture_flag = b;

        if (take_picture_flag) {
            // Lowering the flag leaves state unchanged.
            state = STATE_WORKING;
        }
    }

    public boolean getTakePictureFlag() {
        return take_picture_flag;
    }

    public void setTakeVideoFlag(boolean b) {
        // Same order as for pictures: limits and the path are set first, and the volatile flag is
        // raised last.
        if (b) {
            //重置拍摄张数
            setLimit(false);
        }
        take_video_flag = b;
        // The save thread may clear take_video_flag itself when a limit is reached or a write
        // fails; state stays STATE_WORKING until setState is called.
        if (take_video_flag) {
            state = STATE_WORKING;
        }
    }

    public boolean getTakeVideoFlag() {
        return take_video_flag;
    }
}
