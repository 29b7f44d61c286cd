/*
 * Changes the logged-in account's password with a GET to the server's modpwd page, carrying the
 * session and the old and new password, all percent-encoded. The request runs on a background
 * thread, and the message and finish happen on the UI thread.
 */
package com.tortarix.hxcamera;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.tortarix.common.AppState;

public class ModPwdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a login the screen closes at once, before any layout is set.
		if (!ShareUtils.loggedIn) {
			finish();
			return;
		}
		setContentView(R.layout.modpwd);
		findViewById(R.id.btn_ok).setOnClickListener(v -> change());
	}

	void change() {
		String old = LoginActivity.text(this, R.id.et_old);
		String password = LoginActivity.text(this, R.id.et_new);
		if (old.isEmpty() || password.isEmpty()) {
			AppState.showMessage("请输入原密码和新密码", (byte) 0, 1);
			return;
		}
		final String url = AppState.serverUrl + "/modpwd?session=" + Uri.encode(ShareUtils.getSessionId())
				+ "&old=" + Uri.encode(old) + "&new=" + Uri.encode(password);
		new Thread(() -> {
			// Any 200 answer counts as success; every failure, network failures included, shows
			// the wrong-old-password message.
			boolean ok = AppState.http(url, null) != null;
			runOnUiThread(() -> {
				AppState.showMessage(ok ? "密码已修改" : "原密码错误", (byte) 0, 1);
				if (ok) {
					finish();
				}
			});
		}).start();
	}
}
