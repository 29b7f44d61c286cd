/*
 * Builds a ShowPics screen's menu by MenuType. camera offers confirmShare without and with
 * sharing, plus confirmUpload. operpic and editpic switch editMode and act on pictures, and other
 * types give an empty popup. Each action calls into pics, and MenuWindow then runs the listener.
 */
package com.tortarix.hxcamera;

import android.view.View;

public class CameraMenuWindow extends MenuWindow {
	public CameraMenuWindow(final ShowPics pics, View.OnClickListener listener, MenuType type) {
		super(pics, listener);
		switch (type) {
		case camera:
			add("新建", () -> pics.confirmShare(false));
			add("上传", pics::confirmUpload);
			add("分享", () -> pics.confirmShare(true));
			break;
		case operpic:
			add("编辑", () -> {
				pics.editMode = true;
				pics.updateButtons();
			});
			add("上传", pics::confirmUpload);
			add("分享到微信", pics::shareToWeChat);
			// The label is chosen once, when the menu is built, from autoPlayVoice at that moment.
			add(ShareUtils.autoPlayVoice ? "关闭自动播放" : "自动播放", pics::toggleAutoPlay);
			break;
		case editpic:
			add("编辑文字", pics::launchEdit);
			add("退出编辑", () -> {
				pics.editMode = false;
				pics.updateButtons();
			});
			break;
		default:
			break;
		}
	}
}
