/*
 * Holds a constant shared between download callers and their handlers.
 */
package com.tortarix.common;

public class NavConfig {
	/** The tag that a full picture download carries back to its handler. */
	public static final int fullImage = 1;
}
