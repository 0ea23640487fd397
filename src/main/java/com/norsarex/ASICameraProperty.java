/*
 * Carries one camera's description as plain fields and moves it across Android Parcel boundaries.
 * writeToParcel writes the fields in a fixed order, and CREATOR reads them back in that same
 * order, so any field added, removed or reordered must change both sides together. On the read
 * side every field except elecPerADU goes through the constructor, and elecPerADU is set on the
 * result afterwards. The int fields hold codes and flags exactly as received, and nothing here
 * checks their range.
 */
package com.norsarex;

import android.os.Parcel;
import android.os.Parcelable;

public class ASICameraProperty implements Parcelable {

	int cameraID;
	int isColorCam;
	int bayerPattern;
	int[] supportBins;
	int mechanicalShutter;
	int st4Port;
	int isCoolerCam;
	int isUSB3Host;
	int isUSB3Camera;
	float elecPerADU;
	int[] supportedVideoFormat;
	double pixelSize;
	private String name;
	private long maxHeight;
	private long maxWidth;

	public static final Parcelable.Creator<ASICameraProperty> CREATOR = new Parcelable.Creator<ASICameraProperty>() {
		@Override
		public ASICameraProperty createFromParcel(Parcel in) {
			// readIntArray needs the incoming length to equal these preallocated sizes, so
			// supportBins must have been written with exactly 16 elements and supportedVideoFormat
			// with 8, or unparcelling fails on the length check.
			int[] supportBins = new int[16];
			int[] supportedVideoFormat = new int[8];

			String name = in.readString();
			int cameraID = in.readInt();
			long maxHeight = in.readLong();
			long maxWidth = in.readLong();
			int isColorCam = in.readInt();
			int bayerPattern = in.readInt();
			in.readIntArray(supportBins);
			in.readIntArray(supportedVideoFormat);
			double pixelSize = in.readDouble();
			int mechanicalShutter = in.readInt();
			int st4Port = in.readInt();
			int isCoolerCam = in.readInt();
			int isUSB3Host = in.readInt();
			int isUSB3Camera = in.readInt();
			// elecPerADU has no constructor argument, so it is set on the new object.
			float elecPerADU = in.readFloat();
			ASICameraProperty property = new ASICameraProperty(name, cameraID, maxHeight, maxWidth, isColorCam, bayerPattern, supportBins, supportedVideoFormat, pixelSize, mechanicalShutter,
					st4Port, isCoolerCam, isUSB3Host, isUSB3Camera);
			property.elecPerADU = elecPerADU;
			return property;
		}

		@Override
		public ASICameraProperty[] newArray(int size) {
			return new ASICameraProperty[size];
		}
	};

	/**
	 * The arrays are stored by reference, not copied, and the getters return them too, so the
	 * caller and this object share them. An object built here has elecPerADU at its default of
	 * 0.0f, because no argument sets it.
	 */
	public ASICameraProperty(String name, int cameraID, long maxHeight, long maxWidth, int isColorCam,
			int bayerPattern, int[] supportBins, int[] supportedVideoFormat, double pixelSize, int mechanicalShutter,
			int st4Port, int isCoolerCam, int isUSB3Host, int isUSB3Camera) {
		this.name = name;
		this.cameraID = cameraID;
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
		this.isColorCam = isColorCam;
		this.bayerPattern = bayerPattern;
		this.supportBins = supportBins;
		this.supportedVideoFormat = supportedVideoFormat;
		this.pixelSize = pixelSize;
		this.mechanicalShutter = mechanicalShutter;
		this.st4Port = st4Port;
		this.isCoolerCam = isCoolerCam;
		this.isUSB3Host = isUSB3Host;
		this.isUSB3Camera = isUSB3Camera;
	}

	/**
	 * Zero means the parcelled contents carry no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public int getBayerPattern() {
		return this.bayerPattern;
	}

	public int getCameraID() {
		return this.cameraID;
	}

	public float getElecPerADU() {
		return this.elecPerADU;
	}

	public int getIsColorCam() {
		return this.isColorCam;
	}

	public int getIsCoolerCam() {
		return this.isCoolerCam;
	}

	public int getIsUSB3Camera() {
		return this.isUSB3Camera;
	}

	public int getIsUSB3Host() {
		return this.isUSB3Host;
	}

	public long getMaxHeight() {
		return this.maxHeight;
	}

	public long getMaxWidth() {
		return this.maxWidth;
	}

	public int getMechanicalShutter() {
		return this.mechanicalShutter;
	}

	public String getName() {
		return this.name;
	}

	public double getPixelSize() {
		return this.pixelSize;
	}

	public int getST4Port() {
		return this.st4Port;
	}

	/**
	 * Returns the stored array itself, so writes to it change this object.
	 */
	public int[] getSupportBins() {
		return this.supportBins;
	}

	public int[] getSupportedVideoFormat() {
		return this.supportedVideoFormat;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The sequence below must stay exactly the read sequence in CREATOR.createFromParcel,
		// because Parcel values carry no field names.
		dest.writeString(this.name);
		dest.writeInt(this.cameraID);

		dest.writeLong(this.maxHeight);
		dest.writeLong(this.maxWidth);
		dest.writeInt(this.isColorCam);
		dest.writeInt(this.bayerPattern);
		dest.writeIntArray(this.supportBins);
		dest.writeIntArray(this.supportedVideoFormat);
		dest.writeDouble(this.pixelSize);
		dest.writeInt(this.mechanicalShutter);
		dest.writeInt(this.st4Port);
		dest.writeInt(this.isCoolerCam);
		dest.writeInt(this.isUSB3Host);
		dest.writeInt(this.isUSB3Camera);
		dest.writeFloat(this.elecPerADU);
	}
}
