package com.hp.eos.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a nine-patch drawable from a plain bitmap and cap insets, by writing the nine-patch chunk
 * that a compiled .9.png would carry.
 */
public class NinePatchBitmapFactory {

	/**
	 * Chunk color value meaning the region is not a single color.
	 */
	private static final int NO_COLOR = 0x00000001;

	/**
	 * top and left are the first stretchable row and column; bottom and right are the positions
	 * where the stretchable area ends, so the bitmap's edges outside them keep their size.
	 */
	public static NinePatchDrawable createNinePathWithCapInsets(Resources res, Bitmap bitmap, int top, int left, int bottom,
			int right, String srcName) {
		ByteBuffer buffer = getByteBuffer(top, left, bottom, right);
		return new NinePatchDrawable(res, bitmap, buffer.array(), new Rect(), srcName);
	}

	/**
	 * Layout of the chunk: wasDeserialized, numXDivs, numYDivs, numColors (one byte each), two
	 * offsets, the four paddings, the colors offset, the x divs, the y divs and the nine colors.
	 */
	private static ByteBuffer getByteBuffer(int top, int left, int bottom, int right) {
		ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
		buffer.put((byte) 0x01);
		buffer.put((byte) 0x02);
		buffer.put((byte) 0x02);
		buffer.put((byte) 0x09);
		// x divs and y divs offsets
		buffer.putInt(0);
		buffer.putInt(0);
		// paddings left, right, top, bottom
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		// colors offset
		buffer.putInt(0);
		buffer.putInt(left);
		buffer.putInt(right);
		buffer.putInt(top);
		buffer.putInt(bottom);
		for (int i = 0; i < 9; i++) {
			buffer.putInt(NO_COLOR);
		}
		return buffer;
	}
}
