package com.norsarex;

/**
 * Start position of the ROI on the sensor, in binned pixels.
 */
public class ASIPosition {
	private int x;
	private int y;

	public ASIPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}
}
