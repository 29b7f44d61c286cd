/*
 * Logs in with a GET to the server's login page, carrying the trimmed user name and password as
 * query parameters. The request runs on a background thread, and the answer is parsed on the UI
 * thread. setAccount is where the account is stored in ShareUtils; LoginMenuWindow also uses it to
 * log out, with ids 0 and an empty session.
 */
package com.tortarix.hxcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.tortarix.common.AppState;

import java.nio.charset.StandardCharsets;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.btn_ok).setOnClickListener(v -> login());
	}

	/**
	 * Trimmed, so a field of spaces alone counts as empty.
	 */
	static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString().trim();
	}

	void login() {
		String user = text(this, R.id.et_user);
		String password = text(this, R.id.et_password);
		if (user.isEmpty() || password.isEmpty()) {
			AppState.showMessage("请输入用户名和密码", (byte) 0, 1);
			return;
		}
		// Both values are percent-encoded so that "&" or spaces in them cannot break the query.
		final String url = AppState.serverUrl + "/login?user=" + Uri.encode(user) + "&password=" + Uri.encode(password);
		new Thread(() -> {
			byte[] answer = AppState.http(url, null);
			runOnUiThread(() -> {
				// the server answers "userId subId session"
				String[] ids = answer == null ? new String[0] : new String(answer, StandardCharsets.UTF_8).trim().split(" ");
				// A null answer, from a failure or a status other than 200, gives no fields and
				// shows the error message.
				if (ids.length < 3) {
					AppState.showMessage("用户名或密码错误", (byte) 0, 1);
					return;
				}
				// ids[0] and ids[1] must be decimal integers; the session is kept as text.
				setAccount(this, Integer.parseInt(ids[0]), Integer.parseInt(ids[1]), ids[2]);
				finish();
			});
		}).start();
	}

	/** Logs the account in, or out with an empty session, and tells the screens. */
	static void setAccount(Context context, int userId, int subId, String session) {
		ShareUtils.account.userId = userId;
		ShareUtils.account.subId = subId;
		ShareUtils.sessionId = session;
		// The logged-in state follows the session alone, so the empty session of a logout clears
		// it.
		ShareUtils.loggedIn = !session.isEmpty();
		// Receivers of statusAction get the broadcast, and accountHandler, when set, gets ACCOUNT,
		// which PicsHandler answers with updateTitleBackground.
		context.sendBroadcast(new Intent(ShareUtils.statusAction));
		if (ShareUtils.accountHandler != null) {
			ShareUtils.accountHandler.sendEmptyMessage(PicsHandler.ACCOUNT);
		}
	}
}
