/*
 * Wraps the native ASICamera2 camera library for one camera selected by an integer ID. A static
 * block loads three native libraries when the class is first initialized. Each public method
 * passes the stored cameraId to a matching private native method. Int results come back wrapped in
 * ASI_ERROR_CODE, while ASIReturnType results, which carry an error code and a payload, pass
 * through unchanged; getExpStatus is the exception and rewraps its payload.
 * getNumOfConnectedCameras and the static getCameraProperty need no instance.
 */
package com.norsarex;

import com.norsarex.ASIConstants.ASI_ERROR_CODE;
import com.norsarex.ASIConstants.ASI_EXPOSURE_STATUS;
import com.norsarex.ASIConstants.ASI_GUIDE_DIRECTION;

import java.nio.ByteBuffer;

/**
 * 相机控制类，通过本地库完成对相机的操作。
 */
public class ZwoCamera extends CommonCamera {

    static {  // 加载依赖库
        // Loaded in this order when the class is first used; if any library is missing,
        // UnsatisfiedLinkError is thrown and no method here can run.
        System.loadLibrary("ASICamera2");
        System.loadLibrary("zwo_camera");
        System.loadLibrary("usb-1.0");
    }

    /**
     * 相机的 ID 号，调用各个 native 方法时传入。
     */
    private int cameraId = -1;

    /**
     * Stored as given with no check; every wrapper passes it unchanged to the native side.
     */
    public ZwoCamera(int id) {
        cameraId = id;
    }

    /**
     * 下面的函数会返回当前接在系统上的相机的数量。
     * 这个函数不依赖于某台相机，所以声明为 static。
     *
     * @return 相机的数量
     */
    public static native int getNumOfConnectedCameras();

    /**
     * 获取相机的属性。
     *
     * @param cameraId 相机的 ID 号
     * @return 一个 ASIReturnType 对象，其中存储了错误代码及相机属性，属性可用 .getObj() 方法获取
     */
    public static native ASIReturnType getCameraProperty(int cameraId);

    // 使用本对象的相机 ID 获取相机属性
    private ASIReturnType getCameraProperty() {
        return getCameraProperty(cameraId);
    }

    private native ASIReturnType getID(int id);

    // 以下是一些非静态方法 Non-static method
    private native int openCamera(int camID);

    private native int closeCamera(int camID);

    private native int initCamera(int camID);

    /**
     * value is passed as a long and autoSet as an int, so the public setControlValue hands both
     * through without conversion.
     */
    private native int setControlValue(int camID, int controlType, long value, int autoSet);

    private native ASIReturnType getNumOfControls(int camID);

    private native ASIReturnType getControlCaps(int camID, int controlType);

    /**
     * isDark arrives as 1 or 0; the public startExposure(boolean) does the conversion.
     */
    private native int startExposure(int camID, int isDark);

    private native int stopExposure(int camID);

    private native ASIReturnType getExpStatus(int camID);

    private native int getDataAfterExp(int camID, ByteBuffer buffer, long buffSize);

    private native ASIReturnType getControlCapsByIndex(int camID, int controlIndex);

    private native int setRoiFormat(int camID, int width, int height, int bin, int imgType);

    private native int setStartPos(int camID, int startX, int startY);

    private native int pulseGuideOn(int camID, int direction);

    private native int pulseGuideOff(int camID, int direction);

    /**
     * Private, so only this class can point later calls at another camera.
     */
    private void setCameraID(int id) {
        cameraId = id;
    }

    // 以下封装方法以本对象的相机 ID 调用对应的 native 方法
    @Override
    public ASI_ERROR_CODE closeCamera() {
        // Every ASI_ERROR_CODE wrapper works this way: the native int code goes into its
        // constructor unchanged.
        int code = closeCamera(cameraId);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE disableDarkSubtract() {
        int code = disableDarkSubtract(cameraId);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE enableDarkSubtract(String bmpPath) {
        int code = enableDarkSubtract(cameraId, bmpPath);
        return new ASI_ERROR_CODE(code);
    }

    /**
     * 获取本类对象持有的相机的 Camera ID
     * @return 相机的 ID 号
     */
    public int getCameraID () {
        return cameraId;
    }

    /**
     * 获取相机控制能力。
     *
     * @return 返回一个 ASIReturnType 对象，其中存储了错误代码及控制能力，可通过 getObj() 获取
     */
    @Override
    public ASIReturnType getControlCaps(int controlType) {
        return getControlCaps(cameraId, controlType);
    }

    @Override
    public ASIReturnType getControlCapsByIndex(int controlIndex) {
        return getControlCapsByIndex(cameraId, controlIndex);
    }

    @Override
    public ASIReturnType getControlValue(int controlType) {
        return getControlValue(cameraId, controlType);
    }

    // native 原型
    private native ASIReturnType getControlValue(int camID, int controlType);

    @Override
    public ASI_ERROR_CODE getDataAfterExp(ASIImageBuffer assignedBuffer, int bufferLen) {
        // assignedBuffer must be non-null. Its ByteBuffer is handed over as is, and bufferLen is
        // widened to long for the native call.
        ByteBuffer buffer = assignedBuffer.getmByteBuffer();
        // 缓冲区指针传入到原生方法中之后，原生方法中就能给缓冲区赋值
        int status = getDataAfterExp(cameraId, buffer, bufferLen);
        return new ASI_ERROR_CODE(status);
    }

    @Override
    public ASIReturnType getDroppedFrames() {
        return getDroppedFrames(cameraId);
    }

    private native ASIReturnType getDroppedFrames(int camID);

    // 将返回的状态值包装为 ASI_EXPOSURE_STATUS
    @Override
    public ASIReturnType getExpStatus() {
        // Expects the native payload to be an Integer: a null payload throws NullPointerException
        // on unboxing, and any other type throws ClassCastException. The same ASIReturnType is
        // changed in place and returned, so getObj() then yields an ASI_EXPOSURE_STATUS.
        ASIReturnType returnType = getExpStatus(cameraId);
        returnType.setObj(new ASI_EXPOSURE_STATUS( (Integer) returnType.getObj()));
        return returnType;
    }

    @Override
    public ASIReturnType getGainOffset() {
        return getGainOffset(cameraId);
    }

    private native ASIReturnType getGainOffset(int camID);

    // 内部调用 native 方法 getID
    @Override
    public ASIReturnType getID() {
        return getID(cameraId);
    }

    /**
     * Get the number of controls available for this ASI Camera.
     *
     * @return 返回 ASIReturnType，其中存储了错误代码及控制项的数量
     */
    @Override
    public ASIReturnType getNumOfControls() {
        return getNumOfControls(cameraId);
    }

    @Override
    public ASIReturnType getROIFormat() {
        return getROIFormat(cameraId);
    }

    private native ASIReturnType getROIFormat(int id);

    @Override
    public ASIReturnType getStartPos() {
        return getStartPos(cameraId);
    }

    private native ASIReturnType getStartPos(int id);

    @Override
    public ASI_ERROR_CODE getVideoData(ASIImageBuffer assignedBuffer, int bufSize, int waitMs) {
        // Works like getDataAfterExp, but also passes waitMs through unchanged; bufSize is widened
        // to long.
        ByteBuffer buffer = assignedBuffer.getmByteBuffer();
        // 缓冲区指针传入到原生方法中之后，原生方法中就能给缓冲区赋值
        int status = getVideoData(cameraId, buffer, bufSize, waitMs);
        return new ASI_ERROR_CODE(status);
    }

    @Override
    public ASI_ERROR_CODE initCamera() {
        int code = initCamera(cameraId);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE openCamera() {
        int code = openCamera(cameraId);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE pulseGuideOff(ASI_GUIDE_DIRECTION guideDirection) {
        // Transfer ASI_GUIDE_DIRECTION to int
        int direction = guideDirection.value;

        int code = pulseGuideOff(cameraId, direction);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE pulseGuideOn(ASI_GUIDE_DIRECTION guideDirection) {
        // Transfer the ASI_GUIDE_DIRECTION object to int value, which will be
        // passed to the native method
        int direction = guideDirection.value;

        int code = pulseGuideOn(cameraId, direction);
        return new ASI_ERROR_CODE(code);
    }

    /**
     * Unlike the other setters, this returns the native int code directly instead of an
     * ASI_ERROR_CODE.
     */
    @Override
    public int setControlValue(int controlType, long value, int autoSet) {
        // 这里 controlType 用常量，所以也不需要进行类型转换
        return setControlValue(cameraId, controlType, value, autoSet);
    }

    // native 原型
    private native int disableDarkSubtract(int camID);

    private native int enableDarkSubtract(int camID, String bmpPath);

    // 原生方法原型
    private native int getVideoData(int camID, ByteBuffer buffer, long bufSize, int waitMs);

    @Override
    public ASI_ERROR_CODE setID(String id) {
        // The ID string is passed to the native side unchanged.
        int code = setID(cameraId, id);
        return new ASI_ERROR_CODE(code);
    }

    private native int setID(int camID, String ID);

    @Override
    public ASI_ERROR_CODE setRoiFormat(int width, int height, int bin, int imgType) {
        int code = setRoiFormat(cameraId, width, height, bin, imgType);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE setStartPos(int startX, int startY) {
        int code = setStartPos(cameraId, startX, startY);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE startExposure(boolean isDark) {
        // native 方法的参数用的 int, bool 代表 ASITrue, ASIFalse
        int code = startExposure(cameraId, isDark ? 1: 0);
        return new ASI_ERROR_CODE(code);
    }

    // start video capture
    @Override
    public ASI_ERROR_CODE startVideoCapture() {
        int code = startVideoCapture(cameraId);
        return new ASI_ERROR_CODE(code);
    }

    private native int startVideoCapture(int camID);

    @Override
    public ASI_ERROR_CODE stopExposure() {
        int code = stopExposure(cameraId);
        return new ASI_ERROR_CODE(code);
    }

    @Override
    public ASI_ERROR_CODE stopVideoCapture() {
        int code = stopVideoCapture(cameraId);
        return new ASI_ERROR_CODE(code);
    }

    // stop video capture
    private native int stopVideoCapture(int camID);
}
