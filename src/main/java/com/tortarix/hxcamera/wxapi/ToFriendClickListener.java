/*
 * Sends the current photo to a WeChat chat through the owning share activity when clicked.
 */
package com.tortarix.hxcamera.wxapi;

import android.view.View;

class ToFriendClickListener implements View.OnClickListener {
	final WXEntryActivity activity;

	ToFriendClickListener(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.shareToFriend();
	}

}
