/*
 * JNI side of com.norsarex.ZwoCamera: turns the Java calls into calls on the camera library
 * (ASICamera2.h) and its results into the app's Java objects.
 *
 * Cameras are found through the host: getNumOfConnectedCameras calls back
 * com.norsarex.ASIUSBManager.getDevices() and hands the product ids to the library, and
 * openCamera gets the USB descriptor from ASIUSBManager.getUsbFD(). The library's result codes
 * are the app's ASI error codes, so they are returned as they are. Natives that return an
 * ASIReturnType always return one, with the error code set on failure. A Java exception thrown
 * by a callback is left pending, so it reaches the Java caller.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>

#include "ASICamera2.h"

#define VENDOR_ID 0x03C3

/* ---------- Java object helpers ---------- */

static jobject new_integer(JNIEnv *env, int v)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    if (!cls) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
    if (!m) return NULL;
    return (*env)->CallStaticObjectMethod(env, cls, m, v);
}

/* new <cls_name>(...) through the constructor of signature sig; NULL with an exception pending
 * when that fails. */
static jobject new_object(JNIEnv *env, const char *cls_name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, cls_name);
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", sig);
    if (!ctor) return NULL;
    va_list args;
    va_start(args, sig);
    jobject obj = (*env)->NewObjectV(env, cls, ctor, args);
    va_end(args);
    return obj;
}

/* new ASIReturnType(obj, err) */
static jobject new_return(JNIEnv *env, jobject obj, int err)
{
    return new_object(env, "com/norsarex/ASIReturnType", "(Ljava/lang/Object;I)V", obj,
                      (jint)err);
}

static jobject new_control_cap(JNIEnv *env, const simcam_control_info *ci)
{
    jstring name = (*env)->NewStringUTF(env, ci->name);
    jstring desc = (*env)->NewStringUTF(env, ci->description);
    if (!name || !desc) return NULL;
    return new_object(env, "com/norsarex/ASIControlCap",
                      "(Ljava/lang/String;Ljava/lang/String;JJJII)V", name, desc,
                      (jlong)ci->max, (jlong)ci->min, (jlong)ci->def, (jint)ci->can_auto,
                      (jint)ci->type);
}

static jintArray new_int_array(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

static jobject new_property(JNIEnv *env, const simcam_info *in)
{
    jstring name = (*env)->NewStringUTF(env, in->name);
    jintArray bins = new_int_array(env, in->bins, 16);        /* exactly 16, zero-terminated */
    jintArray types = new_int_array(env, in->img_types, 8);   /* exactly 8, -1-terminated */
    if (!name || !bins || !types) return NULL;
    jobject p = new_object(env, "com/norsarex/ASICameraProperty",
                           "(Ljava/lang/String;IJJII[I[IDIIIII)V", name, (jint)in->id,
                           (jlong)in->height, (jlong)in->width, (jint)in->is_color,
                           (jint)in->bayer, bins, types, (jdouble)in->pixel_um,
                           (jint)in->has_shutter, (jint)in->has_st4, (jint)in->has_cooler,
                           (jint)in->usb3_host, (jint)in->usb3_camera);
    if (!p) return NULL;
    /* elecPerADU has no constructor argument; set the field when it is there */
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, p), "elecPerADU", "F");
    if (f)
        (*env)->SetFloatField(env, p, f, in->e_per_adu);
    else
        (*env)->ExceptionClear(env);
    return p;
}

/* The direct buffer's address (NULL only for an empty buffer) and the bytes that may be
 * written: bufSize, but never past the buffer's capacity. */
static int buffer_of(JNIEnv *env, jobject buffer, jlong size, unsigned char **addr,
                     long long *usable)
{
    if (!buffer) return SIMCAM_E_GENERAL;
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (cap < 0) return SIMCAM_E_GENERAL; /* not a direct buffer */
    *addr = (*env)->GetDirectBufferAddress(env, buffer);
    if (!*addr && cap > 0) return SIMCAM_E_GENERAL;
    *usable = size < cap ? size : cap;
    if (*usable < 0) *usable = 0;
    return 0;
}

/* ---------- enumeration and properties ---------- */

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_getNumOfConnectedCameras(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    jclass mgr = (*env)->FindClass(env, "com/norsarex/ASIUSBManager");
    if (!mgr) return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, mgr, "getDevices", "()[I");
    if (!m) return 0;
    jintArray pairs = (jintArray)(*env)->CallStaticObjectMethod(env, mgr, m);
    if ((*env)->ExceptionCheck(env)) return 0; /* e.g. initContext not called: Java sees it */

    int n = pairs ? (*env)->GetArrayLength(env, pairs) / 2 : 0;
    int pids[SIMCAM_MAX_CAMERAS];
    if (n > SIMCAM_MAX_CAMERAS) n = SIMCAM_MAX_CAMERAS;
    if (n > 0) {
        jint *v = (*env)->GetIntArrayElements(env, pairs, NULL);
        if (!v) return 0;
        for (int i = 0; i < n; i++) pids[i] = v[2 * i]; /* (productId, index) pairs */
        (*env)->ReleaseIntArrayElements(env, pairs, v, JNI_ABORT);
    }
    simcam_set_devices(pids, n);
    return simcam_count();
}

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getCameraProperty(JNIEnv *env, jclass clazz, jint cameraId)
{
    (void)clazz;
    simcam_info info;
    int err = simcam_get_info(cameraId, &info);
    jobject prop = NULL;
    if (err == SIMCAM_OK) {
        prop = new_property(env, &info);
        if (!prop) return NULL; /* a Java exception is pending */
    }
    return new_return(env, prop, err);
}

/* ---------- open, init, close ---------- */

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_openCamera(JNIEnv *env, jobject thiz, jint camID)
{
    (void)thiz;
    simcam_info info;
    if (simcam_get_info(camID, &info) != SIMCAM_OK) return SIMCAM_E_BAD_ID;

    /* getUsbFD counts from 1 among the devices with the same product id */
    int nth = 1;
    for (int i = 0; i < camID; i++) {
        simcam_info other;
        if (simcam_get_info(i, &other) == SIMCAM_OK && other.product_id == info.product_id) nth++;
    }
    jclass mgr = (*env)->FindClass(env, "com/norsarex/ASIUSBManager");
    if (!mgr) return SIMCAM_E_GENERAL;
    jmethodID m = (*env)->GetStaticMethodID(env, mgr, "getUsbFD", "(III)I");
    if (!m) return SIMCAM_E_GENERAL;
    jint fd = (*env)->CallStaticIntMethod(env, mgr, m, VENDOR_ID, info.product_id, nth);
    if ((*env)->ExceptionCheck(env)) return SIMCAM_E_GENERAL;
    if (fd < 0) return SIMCAM_E_REMOVED;
    return simcam_open(camID, fd);
}

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_initCamera(JNIEnv *env, jobject thiz, jint camID)
{
    (void)env; (void)thiz;
    return simcam_init(camID);
}

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_closeCamera(JNIEnv *env, jobject thiz, jint camID)
{
    (void)env; (void)thiz;
    return simcam_close(camID);
}

/* ---------- controls ---------- */

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getNumOfControls(JNIEnv *env, jobject thiz, jint camID)
{
    (void)thiz;
    int count = 0;
    int err = simcam_control_count(camID, &count);
    jobject n = new_integer(env, count);
    if (!n) return NULL;
    return new_return(env, n, err);
}

static jobject caps_result(JNIEnv *env, int err, const simcam_control_info *ci)
{
    jobject cap = NULL;
    if (err == SIMCAM_OK) {
        cap = new_control_cap(env, ci);
        if (!cap) return NULL;
    }
    return new_return(env, cap, err);
}

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getControlCaps(JNIEnv *env, jobject thiz, jint camID,
                                            jint controlType)
{
    (void)thiz;
    simcam_control_info ci;
    int err = simcam_control_info_of(camID, controlType, &ci);
    return caps_result(env, err, &ci);
}

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getControlCapsByIndex(JNIEnv *env, jobject thiz, jint camID,
                                                   jint controlIndex)
{
    (void)thiz;
    simcam_control_info ci;
    int err = simcam_control_info_at(camID, controlIndex, &ci);
    return caps_result(env, err, &ci);
}

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getControlValue(JNIEnv *env, jobject thiz, jint camID,
                                             jint controlType)
{
    (void)thiz;
    long long value = 0;
    int is_auto = 0;
    int err = simcam_get_control(camID, controlType, &value, &is_auto);
    jobject ret = new_return(env, NULL, err);
    if (!ret) return NULL;
    jclass cls = (*env)->GetObjectClass(env, ret);
    jmethodID setLong = (*env)->GetMethodID(env, cls, "setExtraLongVal1", "(J)V");
    jmethodID setBool = (*env)->GetMethodID(env, cls, "setExtraBoolVal1", "(I)V");
    if (!setLong || !setBool) return NULL;
    (*env)->CallVoidMethod(env, ret, setLong, (jlong)value);
    (*env)->CallVoidMethod(env, ret, setBool, (jint)is_auto);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_setControlValue(JNIEnv *env, jobject thiz, jint camID,
                                             jint controlType, jlong value, jint autoSet)
{
    (void)env; (void)thiz;
    return simcam_set_control(camID, controlType, value, autoSet);
}

/* ---------- ROI ---------- */

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_setRoiFormat(JNIEnv *env, jobject thiz, jint camID, jint width,
                                          jint height, jint bin, jint imgType)
{
    (void)env; (void)thiz;
    return simcam_set_roi(camID, width, height, bin, imgType);
}

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getROIFormat(JNIEnv *env, jobject thiz, jint camID)
{
    (void)thiz;
    int w, h, bin, type;
    int err = simcam_get_roi(camID, &w, &h, &bin, &type);
    jobject roi = NULL;
    if (err == SIMCAM_OK) {
        roi = new_object(env, "com/norsarex/ASIROIFormat", "(IIII)V", w, h, bin, type);
        if (!roi) return NULL;
    }
    return new_return(env, roi, err);
}

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_setStartPos(JNIEnv *env, jobject thiz, jint camID, jint startX,
                                         jint startY)
{
    (void)env; (void)thiz;
    return simcam_set_start(camID, startX, startY);
}

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getStartPos(JNIEnv *env, jobject thiz, jint camID)
{
    (void)thiz;
    int x, y;
    int err = simcam_get_start(camID, &x, &y);
    jobject pos = NULL;
    if (err == SIMCAM_OK) {
        pos = new_object(env, "com/norsarex/ASIPosition", "(II)V", x, y);
        if (!pos) return NULL;
    }
    return new_return(env, pos, err);
}

/* ---------- video ---------- */

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_startVideoCapture(JNIEnv *env, jobject thiz, jint camID)
{
    (void)env; (void)thiz;
    return simcam_video_start(camID);
}

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_stopVideoCapture(JNIEnv *env, jobject thiz, jint camID)
{
    (void)env; (void)thiz;
    return simcam_video_stop(camID);
}

/* bufSize is the number of bytes the camera may fill, waitMs how long to wait for a frame. */
JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_getVideoData(JNIEnv *env, jobject thiz, jint camID, jobject buffer,
                                          jlong bufSize, jint waitMs)
{
    (void)thiz;
    long long usable = 0;
    unsigned char *addr = NULL;
    int err = buffer_of(env, buffer, bufSize, &addr, &usable);
    if (err) return err;
    return simcam_video_frame(camID, addr, usable, waitMs);
}

/* ---------- single exposure ---------- */

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_startExposure(JNIEnv *env, jobject thiz, jint camID, jint isDark)
{
    (void)env; (void)thiz;
    return simcam_exposure_start(camID, isDark);
}

JNIEXPORT jobject JNICALL
Java_com_norsarex_ZwoCamera_getExpStatus(JNIEnv *env, jobject thiz, jint camID)
{
    (void)thiz;
    int status = SIMCAM_EXP_FAILED; /* what a failed call reports: the wrapper needs an Integer */
    int err = simcam_exposure_status(camID, &status);
    jobject s = new_integer(env, status);
    if (!s) return NULL;
    return new_return(env, s, err);
}

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_getDataAfterExp(JNIEnv *env, jobject thiz, jint camID,
                                             jobject buffer, jlong buffSize)
{
    (void)thiz;
    long long usable = 0;
    unsigned char *addr = NULL;
    int err = buffer_of(env, buffer, buffSize, &addr, &usable);
    if (err) return err;
    return simcam_exposure_data(camID, addr, usable);
}

/* ---------- ST4 ---------- */

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_pulseGuideOn(JNIEnv *env, jobject thiz, jint camID, jint direction)
{
    (void)env; (void)thiz;
    return simcam_guide_on(camID, direction);
}

JNIEXPORT jint JNICALL
Java_com_norsarex_ZwoCamera_pulseGuideOff(JNIEnv *env, jobject thiz, jint camID, jint direction)
{
    (void)env; (void)thiz;
    return simcam_guide_off(camID, direction);
}
