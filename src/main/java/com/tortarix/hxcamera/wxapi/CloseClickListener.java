/*
 * Closes the owning share activity when the attached view, the title bar back button, is clicked.
 */
package com.tortarix.hxcamera.wxapi;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final WXEntryActivity activity;

	CloseClickListener(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
