/*
 * Forwards a shareAction broadcast to the screen's shareToWeChat; any other action is ignored.
 */
package com.tortarix.hxcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PicsReceiver extends BroadcastReceiver {
	final ShowPics pics;

	PicsReceiver(ShowPics pics) {
		this.pics = pics;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ShareUtils.shareAction.equals(intent.getAction())) {
			pics.shareToWeChat();
		}
	}
}
