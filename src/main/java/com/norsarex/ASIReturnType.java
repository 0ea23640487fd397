package com.norsarex;

/**
 * What a native camera call returns: its error code, the object it produced (if any), and the
 * extra value and auto flag that getControlValue reports.
 */
public class ASIReturnType {
	private Object obj;
	private ASIConstants.ASI_ERROR_CODE errorCode;
	private long extraLongVal1;
	private boolean extraBoolVal1;

	public ASIReturnType(Object obj, int errorCode) {
		this.obj = obj;
		this.errorCode = new ASIConstants.ASI_ERROR_CODE(errorCode);
	}

	public Object getObj() {
		return this.obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public ASIConstants.ASI_ERROR_CODE getErrorCode() {
		return this.errorCode;
	}

	public long getExtraLongVal1() {
		return this.extraLongVal1;
	}

	public void setExtraLongVal1(long extraLongVal1) {
		this.extraLongVal1 = extraLongVal1;
	}

	public boolean getExtraBoolVal1() {
		return this.extraBoolVal1;
	}

	/**
	 * Takes the native ASI_BOOL: any value but 0 is true.
	 */
	public void setExtraBoolVal1(int extraBoolVal1) {
		this.extraBoolVal1 = extraBoolVal1 != 0;
	}
}
