/*
 * Serves as the cursor passed between Nav, NavGroups and handler messages; NavGroups.remove edits
 * it in place.
 */
package com.tortarix.hxcamera;

/** A place in a trip: group, item and sub-item, with the type and file of an upload step. */
public class ListPosition {
	public short groupIndex;
	public short itemIndex;
	public short subIndex;
	public int type;
	public String fileName;
}
