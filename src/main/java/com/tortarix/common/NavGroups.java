/*
 * Stores a trip's groups as an array of Entry texts and edits single items in place. It splits a
 * group on "^" and an item on "|", then joins them back. fields is the reader the other methods
 * check first. set, addVoice and remove rewrite an entry's content in place, so anyone holding
 * that Entry sees the change.
 */
package com.tortarix.common;

import com.tortarix.hxcamera.ListPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The groups of a trip. An item is "title|picture|voice|picUp|thumbUp|voiceUp|x|y"; the voice
 * field is "" or "1~name".
 */
public class NavGroups {
	public int count;
	public Entry[] entries = new Entry[0];

	void add(String content) {
		// The array grows by one on each call, so every add copies all entries.
		entries = Arrays.copyOf(entries, count + 1);
		entries[count++] = new Entry(content);
	}

	/** The fields of item (g, i), or null when there is no such item. */
	public String[] fields(int g, int i) {
		if (g < 0 || g >= count) {
			return null;
		}
		String[] items = AppState.split(entries[g].content, "^");
		// An empty group has no items, so any index in it gives null.
		return i >= 0 && i < items.length ? AppState.split(items[i], "|") : null;
	}

	/** Stores the fields of item (g, i) and returns its text. */
	public String set(int g, int i, String[] fields) {
		// No bounds check: (g, i) must be an item that fields finds, or an array index exception
		// is thrown.
		String[] items = AppState.split(entries[g].content, "^");
		items[i] = String.join("|", fields);
		entries[g].content = String.join("^", items);
		return items[i];
	}

	public String addVoice(int g, int i, String name) {
		String[] f = fields(g, i);
		if (f == null) {
			return null;
		}
		f[2] = "1~" + name;
		// Clearing voiceUp makes the upload walk send the new voice.
		f[5] = "0";
		return set(g, i, f);
	}

	/** Removes the item at position and moves position onto a remaining item, or -1. */
	public void remove(ListPosition position) {
		if (fields(position.groupIndex, position.itemIndex) == null) {
			return;
		}
		List<String> items = new ArrayList<>(Arrays.asList(AppState.split(entries[position.groupIndex].content, "^")));
		// itemIndex is a short, which widens to int before boxing is tried, so List.remove(int)
		// removes by index, not by value.
		items.remove(position.itemIndex);
		entries[position.groupIndex].content = String.join("^", items);
		// Keeps the same index, or steps back at the end: removing index 2 of three leaves 1, and
		// removing the only item leaves -1.
		position.itemIndex = (short) Math.min(position.itemIndex, items.size() - 1);
	}
}
