/*
 * Holds an image size, a bin value and an image type. It keeps the type in two forms, a raw int
 * and an ASI_IMG_TYPE wrapper, and both constructors and both type setters update the two
 * together.
 */
package com.norsarex;

public class ASIROIFormat {
    private int imgWidth;
    private int imgHeight;
    private int iBin;
    private int imgType;
    private ASIConstants.ASI_IMG_TYPE asiImgType;

    public ASIROIFormat(int imgWidth, int imgHeight, int iBin, int imgType) {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.iBin = iBin;
        this.imgType = imgType;
        this.asiImgType = new ASIConstants.ASI_IMG_TYPE(this.imgType);
    }

    /**
     * imgType is copied out of the wrapper once, so a later write to the wrapper's public value
     * field is not seen by getImgType.
     */
    public ASIROIFormat(int imgWidth, int imgHeight, int iBin, ASIConstants.ASI_IMG_TYPE asiImgType) {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.iBin = iBin;
        this.imgType = asiImgType.value;
        this.asiImgType = asiImgType;
    }

    public ASIConstants.ASI_IMG_TYPE getAsiImgType() {
        return this.asiImgType;
    }

    public int getImgHeight() {
        return this.imgHeight;
    }

    public int getImgType() {
        return this.imgType;
    }

    public int getImgWidth() {
        return this.imgWidth;
    }

    public int getiBin() {
        return this.iBin;
    }

    public void setAsiImgType(ASIConstants.ASI_IMG_TYPE asiImgType) {
        this.asiImgType = asiImgType;
        this.imgType = asiImgType.value;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    /**
     * Builds a new wrapper rather than writing into the old one, so a wrapper returned earlier by
     * getAsiImgType keeps its previous value.
     */
    public void setImgType(int imgType) {
        this.imgType = imgType;
        this.asiImgType = new ASIConstants.ASI_IMG_TYPE(imgType);
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setiBin(int iBin) {
        this.iBin = iBin;
    }
}
