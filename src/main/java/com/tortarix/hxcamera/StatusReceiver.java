/*
 * Redraws the title background of the ShowPics it was built with whenever a broadcast reaches this
 * receiver, whatever the broadcast carries.
 */
package com.tortarix.hxcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Login and logout send statusAction. */
public class StatusReceiver extends BroadcastReceiver {
	final ShowPics pics;

	StatusReceiver(ShowPics pics) {
		this.pics = pics;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		pics.updateTitleBackground();
	}
}
