/*
 * Posts the share link to the WeChat timeline through the owning share activity when the button is
 * clicked.
 */
package com.tortarix.hxcamera.wxapi;

import android.view.View;

class ToFriendsClickListener implements View.OnClickListener {
	final WXEntryActivity activity;

	ToFriendsClickListener(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.shareToMoments();
	}

}
