/*
 * Holds a group's text as one mutable string, which NavGroups rewrites in place when items change.
 */
package com.tortarix.common;

/** One line of a trip: a group's items joined by "^". */
public class Entry {
	public String content;

	public Entry(String content) {
		this.content = content;
	}
}
