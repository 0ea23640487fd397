/*
 * Dumps a camera's current control settings to a text file laid out as a bracketed header followed
 * by key=value lines. writeToFile first writes the camera name, resolution, colour space and
 * binning. It then asks the camera for each control's capabilities and current value and appends
 * one line per control that reads successfully. Gamma comes from ImageTool's stored value and
 * binning from CameraSettingHelper's preference, not from the camera.
 */
package com.ixvivio.smartcontroller.Entity;

import com.norsarex.ASIConstants;
import com.norsarex.ASIControlCap;
import com.norsarex.ASIReturnType;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.utils.LogUtil;

import java.io.FileOutputStream;

public class CameraSettings {
    /**
     * 相机支持的所有参数保存到文件
     * @param savePath 保存路径
     * @param mCamera 相机实例
     * @param cameraName 相机名字
     * @param width 宽度
     * @param height 高度
     * @param colorSpace 色彩空间
     */
    public static void writeToFile(String savePath,ZwoCamera mCamera,String cameraName,int width,int height,String colorSpace){
        StringBuilder stringBuilder = new StringBuilder();
        // The camera must be non-null; if the control count cannot be read, no text is built and
        // no file is written.
        ASIReturnType asiReturnType = mCamera.getNumOfControls();
        if (asiReturnType.getErrorCode().intVal == ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS){
            int aciNumOfControls = (Integer) asiReturnType.getObj();
            stringBuilder.append("[" + cameraName + "]\r\n");
            stringBuilder.append(String.format("Resolution=%dX%d\r\n",width,height));
            stringBuilder.append(String.format("Colour Space=%s\r\n",colorSpace));
            // The stored bin is zero-based, so a stored 1 prints Binning=2.
            stringBuilder.append(String.format("Binning=%d\r\n",CameraSettingHelper.getBin()+ 1));
            for (int i = 0; i < aciNumOfControls; i++) {
                ASIReturnType getControlCaps = mCamera.getControlCapsByIndex(i);
                // A control whose caps or value fail to read is skipped with no line, so the file
                // can list fewer controls than the count.
                if (getControlCaps.getErrorCode().intVal == ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS){
                    ASIControlCap controlCap = (ASIControlCap) getControlCaps.getObj();
                    String name = controlCap.getName();
                    int isAuto = controlCap.getIsAutoSupported();
                    String desc = controlCap.getDescription();
                    int control = controlCap.getControlType();
                    ASIReturnType returnType = mCamera.getControlValue(control);
                    if (returnType.getErrorCode().intVal == ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
                        long value = returnType.getExtraLongVal1();
                        // 控制类型2的值取自本地图像处理
                        if (control == ASIConstants.ASI_CONTROL_TYPE.ASI_GAMMA){
                            value = ImageTool.getGamma();
                        }
                        stringBuilder.append(name);
                        stringBuilder.append("=");
                        // 控制类型8的值以十分之一为单位
                        if (control == ASIConstants.ASI_CONTROL_TYPE.ASI_TEMPERATURE){
                            // The temperature value arrives in tenths: a raw 235 prints 23.5.
                            stringBuilder.append(value / 10f);
                        } else {
                            stringBuilder.append(value);
                        }
                        // The suffix needs both auto support in the caps and the current value
                        // read back as auto; a full line looks like Name=value(Auto)(description).
                        if (isAuto == 1 && returnType.getExtraBoolVal1()){
                            stringBuilder.append("(Auto)");
                        }
                        stringBuilder.append(String.format("(%s)\r\n",desc));
                    }
                }
            }
            LogUtil.e(stringBuilder.toString());
            // Overwrites any existing file; getBytes uses the platform default charset, and write
            // errors are only printed.
            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                fos.write(stringBuilder.toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
