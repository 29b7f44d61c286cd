/*
 * Carries a parsed trip's group count and entries, which SharedNav copies from a Nav.
 */
package com.tortarix.common;

/** The groups of a shared trip. */
public class ItemList {
	public int count;
	public Entry[] items = new Entry[0];
}
