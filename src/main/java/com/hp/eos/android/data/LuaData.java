package com.hp.eos.android.data;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

import java.nio.charset.Charset;

/**
 * Binary data handed to Lua, such as a file's content or an encoded image.
 */
public class LuaData extends AbstractLuaTableCompatible {

	private final byte[] data;

	public LuaData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The number of bytes; 0 for no data.
	 */
	public int getLength() {
		return data == null ? 0 : data.length;
	}

	/**
	 * The bytes read as UTF-8 text; null for no data.
	 */
	public String tostring() {
		return data == null ? null : new String(data, Charset.forName("UTF-8"));
	}
}
