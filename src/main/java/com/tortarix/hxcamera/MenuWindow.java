/*
 * Provides the popup that CameraMenuWindow and LoginMenuWindow fill through add in their
 * constructors: a full-width vertical column of buttons.
 */
package com.tortarix.hxcamera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/** A popup of plain buttons: each runs one action, then the listener, which dismisses. */
class MenuWindow extends PopupWindow {
	private final LinearLayout box;
	private final View.OnClickListener listener;

	MenuWindow(Context context, View.OnClickListener listener) {
		super(context);
		this.listener = listener;
		box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		setContentView(box);
		// Full screen width, with a height that fits the buttons added.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	final void add(String text, final Runnable action) {
		Button button = new Button(box.getContext());
		button.setText(text);
		button.setOnClickListener(v -> {
			// The action runs before the listener, so it runs while the popup is still shown; the
			// listener receives the clicked button.
			action.run();
			listener.onClick(v);
		});
		box.addView(button);
	}
}
