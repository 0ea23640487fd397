/*
 * Holds a width and height pair and builds the list of sizes a sensor can offer. The full size
 * comes first, then each table entry that fits within it, largest first. For 1920x1080 the list is
 * 1920x1080, 1920x1080, 1600x900, 1360x768, 1280x720, 1024x768, 640x480: an entry equal to the
 * full size appears twice.
 */
package com.norsarex;

import java.util.ArrayList;
import java.util.List;

public class ASICameraResolution {

	private int width;
	private int height;

	private static int[][] resolutions = { { 5120, 2880 }, { 3840, 2160 }, { 2560, 1440 }, { 2048, 1536 },
			{ 1920, 1080 }, { 1600, 900 }, { 1360, 768 }, { 1280, 720 }, { 1024, 768 }, { 640, 480 } };

	public ASICameraResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static List<ASICameraResolution> getResolutions(int width, int height) {
		List<ASICameraResolution> list = new ArrayList<ASICameraResolution>();
		list.add(new ASICameraResolution(width, height));

		for (int i = 0; i < resolutions.length; ++i) {
			// Both dimensions must fit, so 2048x1536 is left out for a 1920x1080 sensor, because
			// 2048 is wider than 1920.
			if (resolutions[i][0] <= width && resolutions[i][1] <= height) {
				list.add(new ASICameraResolution(resolutions[i][0], resolutions[i][1]));
			}
		}
		return list;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}
}
