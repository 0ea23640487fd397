package com.norsarex;

/**
 * One control of a camera as the native library reports it: name, description, range, default,
 * whether it has an auto mode, and its control type (ASIConstants.ASI_CONTROL_TYPE).
 */
public class ASIControlCap {
	private String name;
	private String description;
	private long maxValue;
	private long minValue;
	private long defaultValue;
	private int isAutoSupported;
	private int controlType;

	public ASIControlCap(String name, String description, long maxValue, long minValue, long defaultValue,
			int isAutoSupported, int controlType) {
		this.name = name;
		this.description = description;
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.defaultValue = defaultValue;
		this.isAutoSupported = isAutoSupported;
		this.controlType = controlType;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public long getMaxValue() {
		return this.maxValue;
	}

	public long getMinValue() {
		return this.minValue;
	}

	public long getDefaultValue() {
		return this.defaultValue;
	}

	public int getIsAutoSupported() {
		return this.isAutoSupported;
	}

	public int getControlType() {
		return this.controlType;
	}
}
