/*
 * Declares the set of operations a camera object provides, including opening, setup, control
 * values, region of interest, exposures, video capture, dark subtraction and guide pulses. Most
 * commands report through the ASI_ERROR_CODE wrapper, while queries return ASIReturnType. Image
 * data is written into an ASIImageBuffer the caller passes in.
 */
package com.norsarex;

public abstract class CommonCamera {

	public static int getNumOfConnectedCameras() {
		return 0;
	}

	public static ASIReturnType getCameraProperty(int index) {
		return null;
	}

	public abstract ASIConstants.ASI_ERROR_CODE closeCamera();

	public abstract ASIConstants.ASI_ERROR_CODE disableDarkSubtract();

	public abstract ASIConstants.ASI_ERROR_CODE enableDarkSubtract(String darkptr);

	/**
	 * controlType is a raw int, so ASI_CONTROL_TYPE constants go in directly;
	 * getControlCapsByIndex picks a control by position instead.
	 */
	public abstract ASIReturnType getControlCaps(int controlType);

	public abstract ASIReturnType getControlCapsByIndex(int index);

	public abstract ASIReturnType getControlValue(int controlType);

	/**
	 * Only a status comes back; the image itself lands in the caller's buffer, sized by bufSize.
	 */
	public abstract ASIConstants.ASI_ERROR_CODE getDataAfterExp(ASIImageBuffer buffer, int bufSize);

	public abstract ASIReturnType getDroppedFrames();

	public abstract ASIReturnType getExpStatus();

	public abstract ASIReturnType getGainOffset();

	public abstract ASIReturnType getID();

	public abstract ASIReturnType getNumOfControls();

	public abstract ASIReturnType getROIFormat();

	public abstract ASIReturnType getStartPos();

	/**
	 * Like getDataAfterExp, but with a waitMs argument added for the video path.
	 */
	public abstract ASIConstants.ASI_ERROR_CODE getVideoData(ASIImageBuffer buffer, int bufSize, int waitMs);

	public abstract ASIConstants.ASI_ERROR_CODE initCamera();

	public abstract ASIConstants.ASI_ERROR_CODE openCamera();

	public abstract ASIConstants.ASI_ERROR_CODE pulseGuideOff(ASIConstants.ASI_GUIDE_DIRECTION direction);

	public abstract ASIConstants.ASI_ERROR_CODE pulseGuideOn(ASIConstants.ASI_GUIDE_DIRECTION direction);

	/**
	 * Unlike the other commands, this returns a plain int instead of the ASI_ERROR_CODE wrapper.
	 */
	public abstract int setControlValue(int controlType, long lValue, int bAuto);

	public abstract ASIConstants.ASI_ERROR_CODE setID(String id);

	/**
	 * Takes the image type as a raw int, matching the int form of ASI_IMG_TYPE constants.
	 */
	public abstract ASIConstants.ASI_ERROR_CODE setRoiFormat(int width, int height, int bin, int imgType);

	public abstract ASIConstants.ASI_ERROR_CODE setStartPos(int startX, int startY);

	/**
	 * The boolean marks whether this exposure is a dark frame.
	 */
	public abstract ASIConstants.ASI_ERROR_CODE startExposure(boolean isDark);

	public abstract ASIConstants.ASI_ERROR_CODE startVideoCapture();

	public abstract ASIConstants.ASI_ERROR_CODE stopExposure();

	public abstract ASIConstants.ASI_ERROR_CODE stopVideoCapture();
}
