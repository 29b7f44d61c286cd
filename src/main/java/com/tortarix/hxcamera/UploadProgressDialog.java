/*
 * A ProgressDialog built from a Context like its parent, whose onStart only passes straight on to
 * the platform dialog.
 */
package com.tortarix.hxcamera;

import android.app.ProgressDialog;
import android.content.Context;

public class UploadProgressDialog extends ProgressDialog {
	public UploadProgressDialog(Context context) {
		super(context);
	}

	/** ShowPics starts the dialog itself before showing it. */
	@Override
	public void onStart() {
		super.onStart();
	}
}
