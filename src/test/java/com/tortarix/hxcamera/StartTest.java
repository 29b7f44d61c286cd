/*
 * Writes trips into the camera folder and launches ShowPics as Android would, then checks which
 * trip it picks, its mode, title and buttons, and that recreation keeps the position. Mode 2 goes
 * with the snap button. Mode 1, for a header naming another account, hides the bottom bar and
 * shows the next button.
 */
package com.tortarix.hxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tortarix.common.AppState;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** ShowPics opens the camera store's trip as Android starts it. */
public class StartTest extends AppTestBase {
	/**
	 * The title bar shows the current group's or trip's text, which the trip tests use to tell
	 * where browsing stands.
	 */
	static String title(ShowPics pics) {
		return ((TextView) pics.findViewById(R.id.tv_title_name)).getText().toString();
	}

	@Test
	public void opensNewestTripInCameraMode() throws Exception {
		// old_1.nav is backdated a minute and carries the lower number too; new_2.nav is the one
		// expected to open.
		writeFile(AppState.cameraNavPath, "old_1.nav", "旧|0|0|0|0\n|a.jpg||0|0|0|1|2");
		writeFile(AppState.cameraNavPath, "new_2.nav", "西湖|0|0|0|0\n|b.jpg||0|0|0|1|2");
		new File(AppState.cameraNavPath, "old_1.nav").setLastModified(NOW - 60000);
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		assertEquals("new_2.nav", AppState.nav.fileName);
		assertEquals(2, pics.mode);
		assertEquals("西湖", title(pics));
		View snap = pics.findViewById(R.id.btn_next);
		assertEquals(View.VISIBLE, snap.getVisibility());
		assertEquals(R.drawable.snap, shadowOf(snap.getBackground()).getCreatedFromResId());
		// When a trip exists, no name screen is started.
		assertNull(shadowOf(pics).getNextStartedActivity());
	}

	@Test
	public void tripOfAnotherAccountOpensReadOnly() throws Exception {
		writeFile(AppState.cameraNavPath, "t_1.nav", "他的|7|1|0|0\n|a.jpg||0|0|0|1|2");
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		assertEquals(1, pics.mode);
		assertEquals(View.GONE, pics.findViewById(R.id.bottom).getVisibility());
		assertEquals(R.drawable.next, shadowOf(pics.findViewById(R.id.btn_next).getBackground()).getCreatedFromResId());
	}

	@Test
	public void rotationKeepsTripItemAndMode() throws Exception {
		writeFile(AppState.cameraNavPath, "t_1.nav", "西湖|0|0|0|0\n|a.jpg||0|0|0|1|2^桥|b.jpg||0|0|0|1|2");
		ActivityController<ShowPics> controller = launch(new Intent(app, ShowPics.class));
		// itemIndex is changed before recreation, so the check shows that the rebuilt activity
		// keeps the position rather than resetting it.
		controller.get().position.itemIndex = 0;
		ShowPics pics = controller.recreate().get();
		assertEquals(2, pics.mode);
		assertEquals(0, pics.position.groupIndex);
		assertEquals(0, pics.position.itemIndex);
		assertEquals("t_1.nav", AppState.nav.fileName);
		assertEquals("西湖", title(pics));
	}
}
