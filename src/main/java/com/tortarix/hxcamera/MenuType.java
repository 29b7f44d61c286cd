/*
 * Selects which buttons CameraMenuWindow and LoginMenuWindow build.
 */
package com.tortarix.hxcamera;

public enum MenuType {
	camera,
	editpic,
	operpic,
	login_camera,
	logout_camera,
	login_view,
	logout_view
}
