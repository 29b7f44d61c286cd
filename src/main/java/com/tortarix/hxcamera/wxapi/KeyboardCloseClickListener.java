/*
 * Hides the close-keyboard title button and then dismisses the soft keyboard in the owning share
 * activity when clicked.
 */
package com.tortarix.hxcamera.wxapi;

import android.view.View;

class KeyboardCloseClickListener implements View.OnClickListener {
	final WXEntryActivity activity;

	KeyboardCloseClickListener(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setMakeNavVisible(false);
		activity.hideKeyboard();
	}

}
