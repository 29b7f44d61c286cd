/*
 * Delivers background results to a ShowPics screen on the looper it is built with, choosing by the
 * message's what. The results are upload steps, picture and voice downloads, the shared trip file
 * and account changes. They come from ShareUtils.uploadItem, AppState.download and
 * LoginActivity.setAccount; unknown what values are ignored.
 */
package com.tortarix.hxcamera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PicsHandler extends Handler {
	/** What the account screens send when the account changes. */
	static final int ACCOUNT = 40;

	final ShowPics pics;

	public PicsHandler(ShowPics pics, Looper looper) {
		super(looper);
		this.pics = pics;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 62: // an upload step: arg1 1 on success, obj its ListPosition
			// uploadItem puts success in arg1 and the position in obj.
			pics.stepUpload((ListPosition) msg.obj, null, msg.arg1 == 1);
			break;
		case 18: // a picture download: refresh shows it
			if (pics.downloadDialog != null) {
				pics.downloadDialog.dismiss();
			}
			pics.refreshView();
			break;
		case 16: // a voice download
			ShareUtils.voiceDownloading = false;
			break;
		case 200: // the shared trip's .spd
			// AppState.download puts success in arg2 and the file name in obj.
			if (msg.arg2 == 1) {
				pics.renameAndSave((String) msg.obj);
			}
			break;
		case ACCOUNT:
			pics.updateTitleBackground();
			break;
		default:
			break;
		}
	}
}
