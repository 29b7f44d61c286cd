/*
 * Holds the fix that ShareUtils' location listener writes, with accuracy in metres as Android
 * reports it.
 */
package com.tortarix.common;

/** The last location fix: longitude and latitude in microdegrees. */
public class NavLocation {
	public int x;
	public int y;
	public byte level;
	public float accuracy;
}
