/*
 * Stand-in for net.sourceforge.zbar.Image of the ZBar Android SDK (the served build needs
 * Android-only native libraries). An 8-bit greyscale picture ("Y800", one byte per pixel, rows
 * top to bottom) with an optional crop rectangle that limits scanning.
 */
package net.sourceforge.zbar;

public class Image {

	private final int width;

	private final int height;

	private final String format;

	private int cropX;

	private int cropY;

	private int cropWidth;

	private int cropHeight;

	private byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.cropWidth = width;
		this.cropHeight = height;
	}

	/**
	 * Limits scanning to the rectangle, cut down to the part that lies inside the picture.
	 */
	public void setCrop(int x, int y, int w, int h) {
		int left = Math.max(0, Math.min(x, width));
		int top = Math.max(0, Math.min(y, height));
		int right = Math.max(left, Math.min(x + w, width));
		int bottom = Math.max(top, Math.min(y + h, height));
		cropX = left;
		cropY = top;
		cropWidth = right - left;
		cropHeight = bottom - top;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	String getFormat() {
		return format;
	}

	int getCropX() {
		return cropX;
	}

	int getCropY() {
		return cropY;
	}

	int getCropWidth() {
		return cropWidth;
	}

	int getCropHeight() {
		return cropHeight;
	}

	byte[] getData() {
		return data;
	}
}
