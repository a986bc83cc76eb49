/*
 * Holds one skin's widths, height, offset and length, plus the file entries that belong to it.
 * Entries are appended with addFile and found by exact path match. getFiles hands out a new list
 * holding the same entries, so callers can reorder or trim it without touching the skin's own
 * list.
 */
package com.hp.eos.prepkg.reader.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MobilityAppSkin {
	private short smallWidth;
	private short width;
	private short height;
	private int offset;
	private int length;
	private List<MobilityAppFile> files;

	/**
	 * The last parameter, spelled lenght, is stored in the length field.
	 */
	public MobilityAppSkin(short smallWidth, short width, short height, int offset, int lenght) {
		this.files = new LinkedList<MobilityAppFile>();
		this.smallWidth = smallWidth;
		this.width = width;
		this.height = height;
		this.offset = offset;
		this.length = lenght;
	}

	public void addFile(MobilityAppFile file) {
		this.files.add(file);
	}

	/**
	 * Scans in insertion order and returns the first entry whose path equals the argument, or null
	 * when none does.
	 */
	public MobilityAppFile getFileByPath(String path) {
		Iterator<MobilityAppFile> iterator = files.iterator();
		while (iterator.hasNext()) {
			MobilityAppFile file = iterator.next();
			if (file.getPath().equals(path)) {
				return file;
			}
		}
		return null;
	}

	public List<MobilityAppFile> getFiles() {
		List<MobilityAppFile> fileList = new LinkedList<MobilityAppFile>();
		fileList.addAll(files);
		return fileList;
	}

	public short getSmallWidth() {
		return smallWidth;
	}

	public void setSmallWidth(short smallWidth) {
		this.smallWidth = smallWidth;
	}

	public short getWidth() {
		return width;
	}

	public void setWidth(short width) {
		this.width = width;
	}

	public short getHeight() {
		return height;
	}

	public void setHeight(short height) {
		this.height = height;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * The parameter is named headerLength but its value is stored as offset.
	 */
	public void setOffset(int headerLength) {
		this.offset = headerLength;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

}
