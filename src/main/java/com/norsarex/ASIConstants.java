/*
 * Groups integer codes into nested classes, one class per kind of value. Each class has static
 * constants and a single public mutable int field with a constructor that stores it unchecked, so
 * a wrapper can hold any int, not only the listed constants. Methods that want a typed argument
 * take these wrappers, while others take the raw ints directly. The only logic is getErrorString,
 * which maps an error code to readable text.
 */
package com.norsarex;

public class ASIConstants {

	/**
	 * Exposure states run from idle through working to success or failure, numbered 0 to 3.
	 */
	public static class ASI_EXPOSURE_STATUS {
		public static final int ASI_EXP_IDLE = 0;
		public static final int ASI_EXP_WORKING = 1;
		public static final int ASI_EXP_SUCCESS = 2;
		public static final int ASI_EXP_FAILED = 3;

		public int value;

		public ASI_EXPOSURE_STATUS(int value) {
			this.value = value;
		}
	}

	/**
	 * CommonCamera's control methods take controlType as a plain int, so these constants can be
	 * passed to them without building a wrapper.
	 */
	public static class ASI_CONTROL_TYPE {
		public static final int ASI_GAIN = 0;
		public static final int ASI_EXPOSURE = 1;
		public static final int ASI_GAMMA = 2;
		public static final int ASI_WB_R = 3;
		public static final int ASI_WB_B = 4;
		public static final int ASI_BRIGHTNESS = 5;
		public static final int ASI_BANDWIDTHOVERLOAD = 6;
		public static final int ASI_OVERCLOCK = 7;
		public static final int ASI_TEMPERATURE = 8;
		public static final int ASI_FLIP = 9;
		public static final int ASI_AUTO_MAX_GAIN = 10;
		public static final int ASI_AUTO_MAX_EXP = 11;
		public static final int ASI_AUTO_MAX_BRIGHTNESS = 12;
		public static final int ASI_HARDWARE_BIN = 13;
		public static final int ASI_HIGH_SPEED_MODE = 14;
		public static final int ASI_COOLER_POWER_PERC = 15;
		public static final int ASI_TARGET_TEMP = 16;
		public static final int ASI_COOLER_ON = 17;
		public static final int ASI_MONO_BIN = 18;

		public int value;

		public ASI_CONTROL_TYPE(int value) {
			this.value = value;
		}
	}

	/**
	 * Unlike the other wrappers, this one names its field intVal instead of value.
	 */
	public static class ASI_ERROR_CODE {
		public static final int ASI_SUCCESS = 0;
		public static final int ASI_ERROR_INVALID_INDEX = 1;
		public static final int ASI_ERROR_INVALID_ID = 2;
		public static final int ASI_ERROR_INVALID_CONTROL_TYPE = 3;
		public static final int ASI_ERROR_CAMERA_CLOSED = 4;
		public static final int ASI_ERROR_CAMERA_REMOVED = 5;
		public static final int ASI_ERROR_INVALID_PATH = 6;
		public static final int ASI_ERROR_INVALID_FILEFORMAT = 7;
		public static final int ASI_ERROR_INVALID_SIZE = 8;
		public static final int ASI_ERROR_INVALID_IMGTYPE = 9;
		public static final int ASI_ERROR_OUTOF_BOUNDARY = 10;
		public static final int ASI_ERROR_TIMEOUT = 11;
		public static final int ASI_ERROR_INVALID_SEQUENCE = 12;
		public static final int ASI_ERROR_BUFFER_TOO_SMALL = 13;
		public static final int ASI_ERROR_VIDEO_MODE_ACTIVE = 14;
		public static final int ASI_ERROR_EXPOSURE_IN_PROGRESS = 15;
		public static final int ASI_ERROR_GENERAL_ERROR = 16;
		public static final int ASI_ERROR_END = 17;

		public int intVal;

		public ASI_ERROR_CODE(int intVal) {
			this.intVal = intVal;
		}

		/**
		 * The result starts at "GENERAL ERROR" and a matching case replaces it.
		 * ASI_ERROR_VIDEO_MODE_ACTIVE (14), ASI_ERROR_END (17) and any value outside 0 to 17 have
		 * no case, so they keep that default. For example, 11 gives "TIMEOUT", while 14 and 99
		 * both give "GENERAL ERROR".
		 */
		public static String getErrorString(int err) {
			String errString = "GENERAL ERROR";
			switch (err) {
			case ASI_SUCCESS:
				errString = "SUCCESS";
				break;
			case ASI_ERROR_INVALID_INDEX:
				errString = "INVALID INDEX";
				break;
			case ASI_ERROR_INVALID_ID:
				errString = "INVALID ID";
				break;
			case ASI_ERROR_INVALID_CONTROL_TYPE:
				errString = "INVALID CONTROL TYPE";
				break;
			case ASI_ERROR_CAMERA_CLOSED:
				errString = "camera closed";
				break;
			case ASI_ERROR_CAMERA_REMOVED:
				errString = "camera removed or unauthorized";
				break;
			case ASI_ERROR_INVALID_PATH:
				errString = "INVALID PATH";
				break;
			case ASI_ERROR_INVALID_FILEFORMAT:
				errString = "INVALID FILE FORMAT";
				break;
			case ASI_ERROR_INVALID_SIZE:
				errString = "INVALID SIZE";
				break;
			case ASI_ERROR_INVALID_IMGTYPE:
				errString = "INVALID IMG TYPE";
				break;
			case ASI_ERROR_OUTOF_BOUNDARY:
				errString = "OUT OF BOUNDARY";
				break;
			case ASI_ERROR_TIMEOUT:
				errString = "TIMEOUT";
				break;
			case ASI_ERROR_INVALID_SEQUENCE:
				errString = "INVALID SEQUENCE";
				break;
			case ASI_ERROR_BUFFER_TOO_SMALL:
				errString = "BUFFER TOO SMALL";
				break;
			case ASI_ERROR_EXPOSURE_IN_PROGRESS:
				errString = "EXPOSURE IN PROGRESS";
				break;
			// Being the last case, it needs no break, and it yields the same text as the default.
			case ASI_ERROR_GENERAL_ERROR:
				errString = "GENERAL ERROR";
			}

			return errString;
		}
	}

	public static class ASI_FLIP_STATUS {
		public static final int ASI_FLIP_NONE = 0;
		public static final int ASI_FLIP_HORIZ = 1;
		public static final int ASI_FLIP_VERT = 2;
		public static final int ASI_FLIP_BOTH = 3;

		public int value;

		public ASI_FLIP_STATUS(int value) {
			this.value = value;
		}
	}

	/**
	 * pulseGuideOn and pulseGuideOff in CommonCamera take this wrapper rather than the raw int.
	 */
	public static class ASI_GUIDE_DIRECTION {
		public static final int ASI_GUIDE_NORTH = 0;
		public static final int ASI_GUIDE_SOUTH = 1;
		public static final int ASI_GUIDE_EAST = 2;
		public static final int ASI_GUIDE_WEST = 3;

		public int value;

		public ASI_GUIDE_DIRECTION(int value) {
			this.value = value;
		}
	}

	public static class ASI_IMG_TYPE {
		public static final int ASI_IMG_RAW8 = 0;
		public static final int ASI_IMG_RGB24 = 1;
		public static final int ASI_IMG_RAW16 = 2;
		public static final int ASI_IMG_Y8 = 3;
		/**
		 * The only negative image type, set apart from the 0 to 3 run of real formats.
		 */
		public static final int ASI_IMG_END = -1;

		public int value;

		public ASI_IMG_TYPE(int value) {
			this.value = value;
		}
	}

	public static class ASI_BAYER_PATTERN {
		public static final int ASI_BAYER_RG = 0;
		public static final int ASI_BAYER_BG = 1;
		public static final int ASI_BAYER_GR = 2;
		public static final int ASI_BAYER_GB = 3;

		public int value;

		public ASI_BAYER_PATTERN(int value) {
			this.value = value;
		}
	}
}
