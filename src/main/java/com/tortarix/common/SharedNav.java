/*
 * Keeps a shared or received trip's raw bytes and exposes what a Nav parse finds in them. setData
 * or load supplies the bytes and resets dataOffset. load then parses from dataOffset through a
 * temporary Nav and copies its title, group count and entries into shareTitle and itemList.
 */
package com.tortarix.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The trip being shared or received: its file's bytes and what they hold. */
public class SharedNav {
	public String shareTitle;
	public String extInfo;
	public ItemList itemList = new ItemList();
	public int dataOffset;
	public int locationLevel;
	/**
	 * Empty until setData runs, so a load without a file parses nothing and dataLength is 0.
	 */
	private byte[] data = new byte[0];

	public void setData(byte[] data) {
		this.data = data;
		dataOffset = 0;
	}

	/** Reads dir/name when it is there, else keeps the data set, and parses it as a trip. */
	public void load(String dir, String name) {
		File file = new File(dir, name);
		// When the file is absent or unreadable, the bytes already set are parsed instead.
		if (file.exists()) {
			try {
				setData(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Nav nav = new Nav();
		// A failed parse leaves the new Nav's defaults, so shareTitle becomes "" and the count 0.
		nav.read(new String(data, dataOffset, dataLength(), StandardCharsets.UTF_8));
		shareTitle = nav.title;
		itemList.count = nav.groups.count;
		// itemList shares the Nav's entry array rather than a copy of it.
		itemList.items = nav.groups.entries;
		extInfo = name;
	}

	public int dataLength() {
		return data.length - dataOffset;
	}

	public void copyData(byte[] dst, int offset) {
		// offset counts from the start of data, not from dataOffset, and exactly dst.length bytes
		// are copied.
		System.arraycopy(data, offset, dst, 0, dst.length);
	}
}
