package com.hp.eos.prepkg.reader.model;

/**
 * The app window size the best skin is matched against.
 */
public class DeviceInfo {
	private short width;
	private short height;

	public DeviceInfo(short width, short height) {
		this.width = width;
		this.height = height;
	}

	public short getWidth() {
		return width;
	}

	public short getHeight() {
		return height;
	}
}
