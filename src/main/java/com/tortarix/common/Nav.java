/*
 * Models a trip, reads and writes its text file, and walks its items to drive uploading. load and
 * read parse the head line and keep each later line as a NavGroups entry, and save writes them
 * back in the same order, so the two round-trip. nextPending and countPending read each item's
 * upload flags. markMediaUploaded and its two wrappers set those flags through NavGroups.fields
 * and set. fileName, set by load and save, is the file that the walk's final step names.
 */
package com.tortarix.common;

import com.tortarix.hxcamera.ListPosition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A trip, saved as text: the line "title|ownerId|ownerSubId|uploadTime|uploaded", then one line
 * per group. Group 0 is the head.
 */
public class Nav {
	/**
	 * File name only, without folder; set on a successful load or save and returned by the walk's
	 * type-30 step.
	 */
	public String fileName;
	public String title = "";
	public int ownerId;
	public int ownerSubId;
	/** Seconds. */
	public int uploadTime;
	public int uploaded;
	public byte viewMode;
	/**
	 * Cleared by read and clear; nothing in this class sets it to true.
	 */
	public boolean modified;
	public NavGroups groups = new NavGroups();

	public boolean load(String path, String name, boolean flag) {
		try {
			// The file is read as UTF-8 and parsed before fileName changes, so a failed load keeps
			// the old name.
			if (!read(new String(Files.readAllBytes(new File(path, name).toPath()), StandardCharsets.UTF_8))) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		fileName = name;
		return true;
	}

	/** Parses a trip's text; false, with nothing changed, when it is not one. */
	boolean read(String text) {
		// Every line after the head becomes a group, empty ones included, so a trailing newline
		// adds an empty group.
		String[] lines = AppState.split(text, "\n");
		String[] head = lines.length > 0 ? AppState.split(lines[0], "|") : null;
		// An empty text, or fewer than five head fields, rejects the file; fields beyond the fifth
		// are ignored.
		if (head == null || head.length < 5) {
			return false;
		}
		try {
			ownerId = Integer.parseInt(head[1]);
			ownerSubId = Integer.parseInt(head[2]);
			uploadTime = Integer.parseInt(head[3]);
			uploaded = Integer.parseInt(head[4]);
		} catch (NumberFormatException e) {
			return false;
		}
		title = head[0];
		modified = false;
		// A fresh NavGroups replaces the old one, so Entry arrays handed out earlier, such as
		// SharedNav's itemList, keep the previous groups.
		groups = new NavGroups();
		for (int i = 1; i < lines.length; i++) {
			groups.add(lines[i]);
		}
		return true;
	}

	public void save(String path, String name) {
		// The title is written as it is, so one holding "|" or a newline would not read back as
		// the same head.
		StringBuilder text = new StringBuilder(title + "|" + ownerId + "|" + ownerSubId + "|" + uploadTime + "|" + uploaded);
		for (int i = 0; i < groups.count; i++) {
			text.append('\n').append(groups.entries[i].content);
		}
		AppState.writeFile(path, name, text.toString());
		fileName = name;
	}

	public void clear() {
		title = "";
		ownerId = 0;
		ownerSubId = 0;
		uploadTime = 0;
		uploaded = 0;
		modified = false;
		groups = new NavGroups();
	}

	public boolean openDownloaded(String dir, String name) {
		return load(dir, name, false);
	}

	/** Appends an item for the picture to the last group, making group 0 when there is none. */
	public ListPosition addPicture(boolean flag, int x, int y, int a, byte b, int c, String d, String e,
			String f, byte g, byte h, String i, short j, short k, String picture) {
		// An empty trip first gets an empty group 0, so the picture lands in the head.
		if (groups.count == 0) {
			groups.add("");
		}
		Entry last = groups.entries[groups.count - 1];
		// The new item has an empty title, the picture, no voice, all three upload flags "0" and
		// then the location; e.g. "p.jpg" at (2500000, 1000000) gives
		// "|p.jpg||0|0|0|2500000|1000000".
		String item = "|" + picture + "||0|0|0|" + x + "|" + y;
		last.content = last.content.isEmpty() ? item : last.content + "^" + item;
		ListPosition position = new ListPosition();
		position.groupIndex = (short) (groups.count - 1);
		// Counting the items after the append gives the new index: a group "A^B" becomes three
		// items, so the index is 2.
		position.itemIndex = (short) (AppState.split(last.content, "^").length - 1);
		position.fileName = picture;
		return position;
	}

	/** The file of type 4 (picture), 5 (thumbnail) or 6 (voice) that item fields f holds, or null. */
	private static String mediaName(String[] f, int type) {
		// Items with fewer than eight fields are never returned by the walk.
		if (f == null || f.length < 8) {
			return null;
		}
		if (type == 6) {
			// Only a voice field starting with "1~" counts, and the prefix is stripped, so
			// "1~v.wav" gives "v.wav".
			return f[2].startsWith("1~") ? f[2].substring(2) : null;
		}
		if (f[1].isEmpty()) {
			return null;
		}
		// The thumbnail has the picture's name with a leading "_", e.g. "_p.jpg".
		return type == 5 ? "_" + f[1] : f[1];
	}

	/**
	 * The upload walk: type by type (4 picture, 5 thumbnail, 6 voice), the first item at or after
	 * (g, i), g -1 being the start, whose file is not marked uploaded (withPre: every one); then
	 * type 30, the trip file; after a 30, type 31 ends the walk.
	 */
	public ListPosition nextPending(int g, int type, short i, boolean withPre) {
		ListPosition position = new ListPosition();
		// Any type of 30 or more ends the walk, so the step after the trip file is always 31.
		if (type >= 30) {
			position.type = 31;
			return position;
		}
		// A resumed walk starts at item i, but the start, g -1, begins at item 0.
		int item = g < 0 ? 0 : i;
		// Each new type restarts from group 0, item 0; the update clause resets g and item.
		for (int t = Math.max(type, 4); t <= 6; t++, g = 0, item = 0) {
			for (g = Math.max(g, 0); g < groups.count; g++, item = 0) {
				for (String[] f; (f = groups.fields(g, item)) != null; item++) {
					String name = mediaName(f, t);
					// f[t - 1] is the flag for the type: f[3] picUp for 4, f[4] thumbUp for 5 and
					// f[5] voiceUp for 6. withPre returns every file whatever its flag.
					if (name != null && (withPre || !"1".equals(f[t - 1]))) {
						position.groupIndex = (short) g;
						position.itemIndex = (short) item;
						position.type = t;
						position.fileName = name;
						return position;
					}
				}
			}
		}
		// With no media left, the walk ends on the trip file itself.
		position.type = 30;
		position.fileName = fileName;
		return position;
	}

	/** The steps that the upload walk makes before it ends. */
	public int countPending(boolean withPre) {
		// Each step resumes one item past the last one. E.g. one group with item
		// "|p.jpg||0|1|0|0|0" gives type 4 for p.jpg, skips the thumbnail as uploaded, finds no
		// voice, then gives type 30, so the count is 2. The trip file is always one of the counted
		// steps.
		int count = 0;
		for (ListPosition p = nextPending(-1, 0, (short) 0, withPre); p.type != 31;
				p = nextPending(p.groupIndex, p.type, (short) (p.itemIndex + 1), withPre)) {
			count++;
		}
		return count;
	}

	/** Sets item field 3, 4 or 5 (picUp, thumbUp, voiceUp) when the item still holds name. */
	public void markMediaUploaded(boolean again, String name, short g, short i, int field) {
		String[] f = groups.fields(g, i);
		// The name check turns a stale result into a no-op when the item was changed or removed
		// meanwhile. field + 1 maps the flag back to its media type; e.g. 3 maps to 4, the
		// picture.
		if (name != null && name.equals(mediaName(f, field + 1))) {
			f[field] = "1";
			groups.set(g, i, f);
		}
	}

	public void markHeadUploaded(short i, String name) {
		// Marks the picture of item i in group 0, the head.
		markMediaUploaded(false, name, (short) 0, i, 3);
	}

	public void markFlagUploaded(String name, short g, byte flag) {
		// Marks the picture of the first item of group g.
		markMediaUploaded(false, name, g, (short) 0, 3);
	}
}
