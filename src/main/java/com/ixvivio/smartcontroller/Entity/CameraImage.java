/*
 * Pairs one frame's byte buffer with its ASIROIFormat so both travel together, for example into
 * DataHandler.process. The constructor and setters store the given array reference itself, so
 * later changes to that array show through.
 */
package com.ixvivio.smartcontroller.Entity;

import com.norsarex.ASIROIFormat;

/**
 * 照片数据实体类
 */
public class CameraImage {
    private byte[] data;
    private ASIROIFormat format;

    public CameraImage(byte[] data, ASIROIFormat format) {
        this.data = data;
        this.format = format;
    }

    public CameraImage() {
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public ASIROIFormat getFormat() {
        return format;
    }

    public void setFormat(ASIROIFormat format) {
        this.format = format;
    }
}
