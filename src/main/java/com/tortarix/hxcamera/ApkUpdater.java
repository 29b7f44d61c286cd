/*
 * setTarget and setUrl must both run before start. start fetches url into the target file on a
 * background thread and, only when that succeeds, posts offer to the main thread. offer compares
 * the downloaded archive's package name and versionCode with the installed app's. It asks to
 * install only a newer build of the same package; a failed download shows nothing.
 */
package com.tortarix.hxcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tortarix.common.AppState;

import java.io.File;

/** Downloads the app in the background and offers to install it when it is a newer version. */
public class ApkUpdater {
	private final Context context;
	private File target;
	private String url;

	public ApkUpdater(Context context) {
		this.context = context;
	}

	public void setTarget(String dir, String name) {
		target = new File(dir, name);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void start() {
		// Built on the main looper, so start may be called from any thread and the dialog still
		// opens on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			if (AppState.fetch(url, target)) {
				handler.post(this::offer);
			}
		}).start();
	}

	void offer() {
		PackageManager pm = context.getPackageManager();
		// Null when the file is not a readable package, which ends offer without a dialog.
		PackageInfo apk = pm.getPackageArchiveInfo(target.getPath(), 0);
		PackageInfo own;
		try {
			own = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		// E.g. with installed versionCode 12, a download of 12 shows nothing and one of 13 shows
		// the dialog.
		if (apk == null || !own.packageName.equals(apk.packageName) || apk.versionCode <= own.versionCode) {
			return;
		}
		new AlertDialog.Builder(context)
			.setTitle("提示")
			.setMessage("发现新版本" + apk.versionName + "，现在安装吗？")
			.setPositiveButton("安装", (dialog, which) -> {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Hands the file to the system installer as a file URI with the package-archive
				// MIME type.
				intent.setDataAndType(Uri.fromFile(target), "application/vnd.android.package-archive");
				context.startActivity(intent);
			})
			.setNegativeButton("以后再说", null)
			.create()
			.show();
	}
}
