/*
 * Shows the close-keyboard title button when the message text field is clicked, so the keyboard
 * can be dismissed.
 */
package com.tortarix.hxcamera.wxapi;

import android.view.View;

class TextClickListener implements View.OnClickListener {
	final WXEntryActivity activity;

	TextClickListener(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setMakeNavVisible(true);
	}

}
