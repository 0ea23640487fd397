/*
 * Central store for capture settings: most methods read or write one value in PreferenceHelper
 * under a fixed key, and a few also push the value to the camera set through setCamera.
 * setUsbTraffic and setHighSpeed write to the camera and persist whatever the camera returns,
 * while setHardwareBin persists only when the camera accepts the value. The id arrays group layout
 * view ids by setting. The public getControlValue reads a control from any camera passed in and
 * returns -200 when it cannot.
 */
package com.ixvivio.smartcontroller.Entity;

import com.norsarex.ASIConstants;
import com.norsarex.ASIReturnType;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.R;

/**
 * Every member is static, so the camera handle and the preference store are shared by all callers.
 */
public class CameraSettingHelper {
    /**
     * 视频文件存储方式：mp4
     */
    public static final int VIDEO_SAVE_FORMAT_MP4 = 0;
    /**
     * 视频文件存储方式：avi
     */
    public static final int VIDEO_SAVE_FORMAT_AVI = 1;
    /**
     * 视频文件存储方式：ser
     */
    public static final int VIDEO_SAVE_FORMAT_SER = 2;
    /**
     * 照片存储方式：jpg
     */
    public static final int PIC_SAVE_FORMAT_jpg = 0;
    /**
     * 照片存储限制：无限制
     */
    public static final int PIC_LIMIT_NO = 0;
    /**
     * 照片存储限制：按帧数限制
     */
    public static final int PIC_LIMIT_FRAMES = 1;
    /**
     * 相机实例对象
     */
    private static ZwoCamera mCamera;
    /**
     * checkable child view的id
     */
    public static final int[] ids = {
            R.id.jpg,
            R.id.fit,
            R.id.jpg_fits,
            R.id.mp4,
            R.id.raw,
            R.id.mp4_raw,
            R.id.bin1,
            R.id.bin2,
            R.id.raw8,
            R.id.raw16,
            R.id.no_audio,
            R.id.aduio_music,
            R.id.audio_mic};
    /**
     * 照片存储方式id
     */
    public static final int[] ids_img = {
            R.id.jpg,
            R.id.png,
            R.id.fit};
    /**
     * 视频存储方式id
     */
    public static final int[] ids_video = {
            R.id.mp4,
            R.id.avi,
            R.id.ser};
    /**
     * bin id
     */
    public static final int[] ids_bin = {
            R.id.bin1,
            R.id.bin2};
    /**
     * 原始格式 id
     */
    public static final int[] ids_origin_format = {
            R.id.raw8,
            R.id.raw16};
    /**
     * mp4拓展音频文件存储方式
     */
    public static final int[] ids_mp4_audio = {
            R.id.no_audio,
            R.id.aduio_music,
            R.id.audio_mic};

    /**
     * Sets the camera that the control setters below write to; until this is called, or after it
     * is called with null, those setters skip the camera write.
     */
    public static void setCamera(ZwoCamera camera) {
        mCamera = camera;
    }

    /**
     * Returns true only when a camera is set and its setControlValue reports 0; a missing camera
     * and any nonzero code both give false, so callers cannot tell the two apart.
     */
    private static boolean setControlValue(int controlType, long value, int isAuto) {
        if (mCamera != null) {
            int ret = mCamera.setControlValue(controlType, value, isAuto);
            if (ret == 0) {
                return true;
            }
        }
        return false;
    }

    private static ASIReturnType getControlValue(int controlType) {
        ASIReturnType getControlValue = null;
        if (mCamera != null) {
            getControlValue = mCamera.getControlValue(controlType);
        }
        return getControlValue;
    }

    /**
     * 设置视频缓存格式
     *
     * @param videoBufferFormat 格式值
     */
    public static void setVideoBufferFormat(int videoBufferFormat) {
        // Each setter and getter pair below reads and writes one preference key, so the key
        // strings in a pair must match exactly.
        PreferenceHelper.getInstance().putInt("video_Buffer_format", videoBufferFormat);
    }

    public static int getVideoBufferFormat() {
        return PreferenceHelper.getInstance().getInt("video_Buffer_format");
    }

    /**
     * 设置视频保存格式
     *
     * @param videoSaveFormat 0：mp4 ；1：avi；2：ser
     */
    public static void setVideoSaveFormat(int videoSaveFormat) {
        // Expected codes are VIDEO_SAVE_FORMAT_MP4, _AVI and _SER (0, 1, 2); the value is stored
        // as given, with no range check.
        PreferenceHelper.getInstance().putInt("video_save_format", videoSaveFormat);
    }

    public static int getVideoSaveFormat() {
        return PreferenceHelper.getInstance().getInt("video_save_format");
    }

    /**
     * 设置是否给MP4拓展音频文件
     *
     * @param mode 0：不拓展 ；1：音乐；2：麦克风
     */
    public static void setMp4AddAudioMode(int mode) {
        PreferenceHelper.getInstance().putInt("mp4_audio_mode", mode);
    }

    public static int getMp4AddAudioMode() {
        return PreferenceHelper.getInstance().getInt("mp4_audio_mode");
    }

    /**
     * 设置bin
     *
     * @param bin 合并值
     */
    public static void setBin(int bin) {
        // The stored value is zero-based: CameraSettings.writeToFile reports it plus one, so a
        // stored 0 is written as Binning=1 and a stored 1 as Binning=2.
        PreferenceHelper.getInstance().putInt("bin_value", bin);
    }

    public static int getBin() {
        return PreferenceHelper.getInstance().getInt("bin_value");
    }

    /**
     * 设置原始格式
     */
    public static void setOriginFormat(int originFormat) {
        PreferenceHelper.getInstance().putInt("origin_format", originFormat);
    }

    public static int getOriginFormat() {
        return PreferenceHelper.getInstance().getInt("origin_format");
    }

    /**
     * 设置图片保存格式
     */
    public static void setPicSaveFormat(int picSaveFormat) {
        PreferenceHelper.getInstance().putInt("pic_save_format", picSaveFormat);
    }

    public static int getPicSaveFormat() {
        return PreferenceHelper.getInstance().getInt("pic_save_format");
    }

    /**
     * 设置USB流量（控制类型6）
     *
     * @param val 流量值
     */
    public static void setUsbTraffic(int val) {
        // The camera receives a transformed value while the preference keeps the raw one: val 3
        // sends 3*20+40 = 100 to the bandwidth control and stores 3, and val 0 sends 40.
        setControlValue(ASIConstants.ASI_CONTROL_TYPE.ASI_BANDWIDTHOVERLOAD, val * 20 + 40, 0);
        // Persisted even when the camera write fails or no camera is set, so the stored value can
        // differ from what the camera holds.
        PreferenceHelper.getInstance().putInt("usb_traffic", val);
    }

    public static int getUsbTraffic() {
        return PreferenceHelper.getInstance().getInt("usb_traffic");
    }

    /**
     * 设置硬件合并（控制类型13）
     *
     * @return 是否成功
     */
    public static boolean setHardwareBin(boolean val) {
        // Sends 1 or 0 to the hardware-bin control; the preference is updated only after the
        // camera accepts it, so a failed write leaves the previously stored flag in place.
        boolean result = setControlValue(ASIConstants.ASI_CONTROL_TYPE.ASI_HARDWARE_BIN, val ? 1 : 0, 0);
        if (result) {
            PreferenceHelper.getInstance().putBoolean("hardware_bin", val);
        }
        return result;
    }

    public static boolean getHardwareBin() {
        return PreferenceHelper.getInstance().getBoolean("hardware_bin");
    }

    /**
     * 设置高帧率（控制类型14）
     */
    public static void setHighSpeed(boolean val) {
        // Unlike setHardwareBin, the camera result is ignored and the flag is stored regardless.
        setControlValue(ASIConstants.ASI_CONTROL_TYPE.ASI_HIGH_SPEED_MODE, val ? 1 : 0, 0);
        PreferenceHelper.getInstance().putBoolean("high_speed", val);
    }

    /**
     * 设置水平翻转
     */
    public static void setFlipHorizontal(boolean val) {
        // The flip flags are only persisted here; nothing in this class sends them to the camera.
        PreferenceHelper.getInstance().putBoolean("flip_hori", val);
    }

    public static boolean getFlipHorizontal() {
        return PreferenceHelper.getInstance().getBoolean("flip_hori");
    }

    /**
     * 设置垂直翻转
     */
    public static void setFlipVertical(boolean val) {
        PreferenceHelper.getInstance().putBoolean("flip_vert", val);
    }

    public static boolean getIsSaveToSDCard() {
        return PreferenceHelper.getInstance().getBoolean("save_to_sdcard");
    }

    public static void setIsSaveToSDCard(boolean val) {
        PreferenceHelper.getInstance().putBoolean("save_to_sdcard", val);
    }

    public static boolean getFlipVertical() {
        return PreferenceHelper.getInstance().getBoolean("flip_vert");
    }

    public static boolean getHighSpeed() {
        return PreferenceHelper.getInstance().getBoolean("high_speed");
    }

    /**
     * 设置曝光单位
     *
     * @param val 那个枚举索引
     */
    public static void setExposureUnit(int val) {
        // Stores an index, not a duration, so readers must map it back through the same table that
        // produced it; the time and frame limit setters below work the same way.
        PreferenceHelper.getInstance().putInt("exposure_unit", val);
    }

    public static int getExposureUnit() {
        return PreferenceHelper.getInstance().getInt("exposure_unit");

    }

    /**
     * 定时器秒
     *
     * @param val 枚举的索引
     */
    public static void setTimeLimitIndex(int val) {
        PreferenceHelper.getInstance().putInt("time_limit_index", val);
    }

    public static int getTimeLimitIndex() {
        return PreferenceHelper.getInstance().getInt("time_limit_index");
    }

    /**
     * 定时器帧
     *
     * @param val 枚举的索引
     */
    public static void setFrameLimitIndex(int val) {
        PreferenceHelper.getInstance().putInt("frame_limit_index", val);
    }

    public static int getFrameLimitIndex() {
        return PreferenceHelper.getInstance().getInt("frame_limit_index");
    }

    /**
     * 照片限制类型
     *
     * @param val 无限制或有限制
     */
    public static void setPicLimitType(int val) {
        PreferenceHelper.getInstance().putInt("pic_limit_type", val);
    }

    public static int getPicLimitType() {
        return PreferenceHelper.getInstance().getInt("pic_limit_type");
    }

    /**
     * Interval seconds and the frame and time limits for photos and video are stored as plain
     * numbers, unlike the index-based limit setters above.
     */
    public static void setPicIntervalSeconds(int val) {
        PreferenceHelper.getInstance().putInt("pic_interval", val);
    }

    public static int getPicIntervalSeconds() {
        return PreferenceHelper.getInstance().getInt("pic_interval");
    }

    public static void setPicLimitFrames(int val) {
        PreferenceHelper.getInstance().putInt("pic_frames", val);
    }

    public static int getPicLimitFrames() {
        return PreferenceHelper.getInstance().getInt("pic_frames");
    }

    /**
     * 视频限制类型
     *
     * @param val 无限制或有限制
     */
    public static void setVideoLimitType(int val) {
        PreferenceHelper.getInstance().putInt("video_limit_type", val);
    }

    public static int getVideoLimitType() {
        return PreferenceHelper.getInstance().getInt("video_limit_type");
    }

    public static void setVideoLimitSeconds(int val) {
        PreferenceHelper.getInstance().putInt("video_time_limit", val);
    }

    public static int getVideoLimitSeconds() {
        return PreferenceHelper.getInstance().getInt("video_time_limit");
    }

    public static void setVideoLimitFrames(int val) {
        PreferenceHelper.getInstance().putInt("video_frames", val);
    }

    public static int getVideoLimitFrames() {
        return PreferenceHelper.getInstance().getInt("video_frames");
    }

    /**
     * 设置级联存储延迟
     */
    public static void setDelay(int val) {
        PreferenceHelper.getInstance().putInt("delay", val);
    }

    public static int getDelay() {
        return PreferenceHelper.getInstance().getInt("delay");
    }


    /**
     * first_flag and first_p_flag are separate keys, so the first-run flag and the
     * permission-request flag are tracked independently.
     */
    public static void setIsFirstTime(boolean val) {
        PreferenceHelper.getInstance().putBoolean("first_flag", val);
    }

    public static boolean getIsFirstTime() {
        return PreferenceHelper.getInstance().getBoolean("first_flag");
    }

    public static void setAlreadyRequestPermission(boolean val) {
        PreferenceHelper.getInstance().putBoolean("first_p_flag", val);
    }

    public static boolean getAlreadyRequestPermission() {
        return PreferenceHelper.getInstance().getBoolean("first_p_flag");
    }

    /**
     * Reads through the camera passed in rather than the one given to setCamera, and returns the
     * first long value of the result on success.
     */
    public static long getControlValue(ZwoCamera camera, int type) {
        if (camera == null) {
            return -200;
        } else {
            ASIReturnType controlValue = camera.getControlValue(type);
            // The null check runs before the error code is read, so a null result returns -200
            // instead of throwing.
            if (controlValue != null && controlValue.getErrorCode().intVal == ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
                return controlValue.getExtraLongVal1();
            } else {
                return -200;
            }
        }
    }
}
