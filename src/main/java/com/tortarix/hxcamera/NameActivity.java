/*
 * Edits AppState.nav, the shared open trip, and returns a result to the caller. In new-file mode
 * it clears the trip, sets the title and owner from ShareUtils.account, and saves it under a fresh
 * name in the folder for KEY_STORE_TYPE. Otherwise it changes one item's title and saves the trip
 * under its current file name. KEY_MODE in the result tells which: 2 for a new trip, with
 * KEY_SHARE passed through, or 1 for an item edit, with its indices.
 */
package com.tortarix.hxcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.tortarix.common.AppState;

/** Names a new trip (KEY_NEW_FILE), or edits the title of item (KEY_START_GROUP, KEY_ITEM_INDEX). */
public class NameActivity extends Activity {
	private boolean newFile;
	private int storeType;
	private int groupIndex;
	private int itemIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name);
		Intent intent = getIntent();
		newFile = intent.getBooleanExtra(ShareUtils.KEY_NEW_FILE, false);
		// The default store type 2 saves into AppState.cameraNavPath.
		storeType = intent.getIntExtra(ShareUtils.KEY_STORE_TYPE, 2);
		// The indices must be int extras, and the default -1 makes fields return null, so an
		// intent without them gets an empty box.
		groupIndex = intent.getIntExtra(ShareUtils.KEY_START_GROUP, -1);
		itemIndex = intent.getIntExtra(ShareUtils.KEY_ITEM_INDEX, -1);
		String[] item = AppState.nav.groups.fields(groupIndex, itemIndex);
		if (!newFile && item != null) {
			((EditText) findViewById(R.id.et_name)).setText(item[0]);
		}
		findViewById(R.id.btn_ok).setOnClickListener(v -> save());
	}

	void save() {
		String name = LoginActivity.text(this, R.id.et_name);
		String path = ShareUtils.getStorePath(storeType);
		Intent data = new Intent();
		if (newFile) {
			if (name.isEmpty()) {
				AppState.showMessage("请输入名称", (byte) 0, 1);
				return;
			}
			// clear resets every field but fileName, which save then replaces.
			AppState.nav.clear();
			AppState.nav.title = name;
			AppState.nav.ownerId = ShareUtils.account.userId;
			AppState.nav.ownerSubId = ShareUtils.account.subId;
			AppState.nav.save(path, ShareUtils.makeNavName(name, storeType));
			data.putExtra(ShareUtils.KEY_MODE, 2);
			data.putExtra(ShareUtils.KEY_SHARE, getIntent().getBooleanExtra(ShareUtils.KEY_SHARE, false));
		} else {
			// A missing item leaves the trip unsaved, but the result is still RESULT_OK with the
			// indices.
			String[] item = AppState.nav.groups.fields(groupIndex, itemIndex);
			if (item != null) {
				item[0] = name;
				AppState.nav.groups.set(groupIndex, itemIndex, item);
				AppState.nav.save(path, AppState.nav.fileName);
			}
			data.putExtra(ShareUtils.KEY_START_GROUP, groupIndex);
			data.putExtra(ShareUtils.KEY_ITEM_INDEX, itemIndex);
			data.putExtra(ShareUtils.KEY_MODE, 1);
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
