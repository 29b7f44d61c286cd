/*
 * Builds the account menu: login types offer login, the others password change and logout, and
 * every type adds export and share list.
 */
package com.tortarix.hxcamera;

import android.view.View;

public class LoginMenuWindow extends MenuWindow {
	public LoginMenuWindow(final ShowPics pics, View.OnClickListener listener, MenuType type) {
		super(pics, listener);
		if (type == MenuType.login_camera || type == MenuType.login_view) {
			add("登录", pics::openAccount);
		} else {
			add("修改密码", pics::openAccount);
			add("注销", () -> LoginActivity.setAccount(pics, 0, 0, ""));
		}
		add("导出", pics::showExportNotice);
		add("分享列表", pics::launchShare);
	}
}
