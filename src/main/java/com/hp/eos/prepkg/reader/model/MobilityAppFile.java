package com.hp.eos.prepkg.reader.model;

/**
 * One file of a skin: its path inside the app and where its bytes lie in the package.
 */
public class MobilityAppFile {
	private String path;
	private int offset;
	private int length;
	private byte isInFixedPath;

	public MobilityAppFile(String path, int offset, int length, byte isInFixedPath) {
		this.path = path;
		this.offset = offset;
		this.length = length;
		this.isInFixedPath = isInFixedPath;
	}

	public String getPath() {
		return path;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * A file in a fixed path is not written out with the app; it is read from the package when
	 * needed.
	 */
	public boolean isInfixedPath() {
		return isInFixedPath != 0;
	}
}
