/*
 * Holds the ids that LoginActivity.setAccount writes and that new trips take as owner.
 */
package com.tortarix.hxcamera;

/** The logged-in account; 0/0 when logged out. */
public class Account {
	public int userId;
	public int subId;
}
