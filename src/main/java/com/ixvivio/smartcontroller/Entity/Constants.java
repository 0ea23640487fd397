/*
 * Holds process-wide mutable state as public static fields: the active camera and its properties,
 * frame, display and screen sizes, flip and overlay flags, storage paths, the recording flag and a
 * shared lock. Access to these fields is not synchronized here; only code that takes the lock is
 * coordinated.
 */
package com.ixvivio.smartcontroller.Entity;

import android.media.CamcorderProfile;
import android.os.Environment;

import com.norsarex.ASICameraProperty;
import com.norsarex.ZwoCamera;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Constants {
    /**
     * 相机实例对象
     */
    public static ZwoCamera mCamera;
    /**
     * 用于视频临时获取相机输出格式
     */
    public static CamcorderProfile profile;
    /**
     * 相机属性参数
     */
    public static ASICameraProperty property;
    /**
     * 实时传来的图像真实大小
     */
    public static int realWidth = 320;
    /**
     * The real, scale and display sizes all start at 320x200.
     */
    public static int realHeight = 200;
    /**
     * 屏幕中央调整框框大小
     */
    public static int scaleWidth = 320;
    public static int scaleHeight = 200;
    /**
     * 屏幕大小
     */
    public static int screenWidth = 0;
    /**
     * The screen size starts at 0 until it is assigned.
     */
    public static int screenHeight = 0;
    /**
     * 存储的时候以最大像素存
     * 显示的时候以屏幕最小边作为基准缩放成正方形显示
     */
    public static int displayWidth = 320;
    public static int displayHeight = 200;
    /**
     * 调节位移
     */
    public static int dx = 10;
    /**
     * 默认都是横的
     */
    public static int mp4Orientation = MP4Writer4.ORIENTATION_HORIZONTAL;
    /**
     * 相机温度
     */
    public static float cameraTemp = 20f;
    /**
     * 界面是否需要十字和正方形调焦框
     */
    public static boolean needReticle = false;
    /**
     * 是否水平翻转
     */
    public static boolean needFlipHoriz = false;
    /**
     * 是否垂直翻转
     */
    public static boolean needFlipVertical = false;
    /**
     * MP4文件是否添加音频
     */
    public static boolean needMP4AddAudio = false;
    /**
     * 推流测试
     */
    public static boolean testRtmp = false;
    /**
     * 图像保存路径
     */
    public static String selfPath = Environment.getExternalStorageDirectory().toString();
    /**
     * selfPath and selectedPath both start at the external storage root.
     */
    public static String selectedPath = Environment.getExternalStorageDirectory().toString();
    public static String detailPathOnLocal = "/DCIM/Capture/";
    public static String detailPathOnSDCard = "/Android/data/com.ixvivio.smartcontroller/files/";
    /**
     * Built once when the class loads, from the external storage root plus detailPathOnLocal;
     * changing detailPathOnLocal later does not update it.
     */
    public static String savePath = Environment.getExternalStorageDirectory()
            + detailPathOnLocal;
    public static String outPath = null;
    public static String lastFilePath = null;
    public static String subPath = "";
    /**
     * 当前使用相机名字
     */
    public static String camName = "";
    /**
     * 录制中标志
     */
    public static boolean isRecording = false;
    /**
     * 锁
     */
    public static Lock lock = new ReentrantLock();
}
