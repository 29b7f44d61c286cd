/*
 * Drives ShowPics through naming, browsing, deleting and editing trips. Robolectric only records
 * started activities, so NameActivity is built by hand from the intent ShowPics started for a
 * result, and its result is handed back through receiveResult. answerNameScreen passes a result
 * back only when the screen finished, so a rejected name leaves ShowPics waiting. After each
 * change the trip is reloaded from its file with Nav.load, proving the change was saved and not
 * only held in AppState.nav.
 */
package com.tortarix.hxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.tortarix.common.AppState;
import com.tortarix.common.Nav;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Naming a trip, browsing, deleting and editing, through ShowPics and NameActivity. */
public class TripJobsTest extends AppTestBase {
	/** Runs the name screen that pics started, entering each name, and hands back its result. */
	static NameActivity answerNameScreen(ShowPics pics, String... names) {
		// This takes the request off the shadow's list, so a later call sees the next request, not
		// this one.
		ShadowActivity.IntentForResult request = shadowOf(pics).getNextStartedActivityForResult();
		assertEquals(NameActivity.class.getName(), request.intent.getComponent().getClassName());
		NameActivity screen = Robolectric.buildActivity(NameActivity.class, request.intent).setup().get();
		for (String name : names) {
			((EditText) screen.findViewById(R.id.et_name)).setText(name);
			screen.findViewById(R.id.btn_ok).performClick();
		}
		// A rejected name keeps the screen open; only a finished screen's code and intent are
		// delivered.
		if (screen.isFinishing()) {
			shadowOf(pics).receiveResult(request.intent, shadowOf(screen).getResultCode(),
					shadowOf(screen).getResultIntent());
		}
		return screen;
	}

	@Test
	public void firstStartNamesANewTrip() throws Exception {
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		// A single space counts as no name: a toast appears and the screen stays.
		NameActivity screen = answerNameScreen(pics, " ");
		assertFalse(screen.isFinishing());
		assertEquals("请输入名称", toast());
		((EditText) screen.findViewById(R.id.et_name)).setText("西湖");
		screen.findViewById(R.id.btn_ok).performClick();
		// The request was already taken by answerNameScreen, so the result is delivered here with
		// a fresh intent naming the screen.
		shadowOf(pics).receiveResult(new Intent(app, NameActivity.class), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		// The file name joins the entered name and 1700000000, the same pattern the upload rename
		// produces.
		File saved = new File(AppState.cameraNavPath, "西湖_1700000000.nav");
		assertTrue(saved.exists());
		Nav nav = new Nav();
		nav.load(AppState.cameraNavPath, saved.getName(), false);
		// A new trip has owner 0 and no groups yet; it opens in camera mode with its name as the
		// title.
		assertEquals(0, nav.ownerId);
		assertEquals(0, nav.groups.count);
		assertEquals(saved.getName(), AppState.nav.fileName);
		assertEquals(2, pics.mode);
		assertEquals("西湖", StartTest.title(pics));
	}

	@Test
	public void browsesItemsAcrossGroups() throws Exception {
		writePicture(AppState.picDir, "b.jpg", 40, 30);
		// Another account's trip of three groups after the header; only b.jpg is on disk. It opens
		// in mode 1 on 苏堤, the last group. btn_next moves to 断桥 and then to 西湖, where a picture is
		// shown, and wraps back to 苏堤, while btn_last steps the other way.
		writeFile(AppState.cameraNavPath, "t_1.nav", "西湖|7|1|0|0\n头|h.jpg||0|0|0|0|0\n"
				+ "断桥|a.jpg||0|0|0|0|0^|b.jpg||0|0|0|0|0\n苏堤|c.jpg||0|0|0|0|0");
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		assertEquals(1, pics.mode);
		assertEquals("苏堤", StartTest.title(pics));
		View next = pics.findViewById(R.id.btn_next);
		next.performClick();
		assertEquals("断桥", StartTest.title(pics));
		next.performClick();
		assertEquals("西湖", StartTest.title(pics));
		assertNotNull(shown(pics));
		next.performClick();
		assertEquals("苏堤", StartTest.title(pics));
		pics.findViewById(R.id.btn_last).performClick();
		assertEquals("西湖", StartTest.title(pics));
		assertEquals(View.VISIBLE, pics.findViewById(R.id.bottom).getVisibility());
	}

	@Test
	public void deletesTheCurrentPicture() throws Exception {
		// Setting hasPicture and refreshing the buttons by hand gives btn_last its delete role.
		// ShowPics opens on b.jpg, index 1, so the first delete keeps a.jpg at index 0.
		writePicture(AppState.picDir, "a.jpg", 40, 30);
		writeFile(AppState.cameraNavPath, "t_1.nav", "西湖|0|0|0|0\n|a.jpg||0|0|0|0|0^|b.jpg||0|0|0|0|0");
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		pics.hasPicture = true;
		pics.updateButtons();
		pics.findViewById(R.id.btn_last).performClick();
		assertEquals("确定要删除吗？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, pics.position.itemIndex);
		Nav saved = new Nav();
		saved.load(AppState.cameraNavPath, "t_1.nav", false);
		// The file is reread to show that the delete is written at once.
		assertEquals("|a.jpg||0|0|0|0|0", saved.groups.entries[0].content);

		// Deleting the only remaining item empties the group's content and leaves itemIndex at -1.
		pics.findViewById(R.id.btn_last).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, pics.position.itemIndex);
		assertEquals("", AppState.nav.groups.entries[0].content);
	}

	@Test
	public void editsAnItemsText() throws Exception {
		// The first menu choice closes the menu and turns editMode on; the second menu is then
		// opened with editMode set.
		writeFile(AppState.cameraNavPath, "t_1.nav", "他的|7|1|0|0\n断桥|a.jpg||0|0|0|0|0^|b.jpg||0|0|0|0|0");
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "编辑");
		assertFalse(pics.cameraMenu.isShowing());
		assertTrue(pics.editMode);
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "编辑文字");

		// peek leaves the request in place, so the pre-filled text can be checked on a separate
		// screen before answerNameScreen takes the same request.
		Intent request = shadowOf(pics).peekNextStartedActivityForResult().intent;
		NameActivity screen = Robolectric.buildActivity(NameActivity.class, request).setup().get();
		assertEquals("断桥", ((EditText) screen.findViewById(R.id.et_name)).getText().toString());
		answerNameScreen(pics, "雷峰塔");
		assertEquals("雷峰塔", StartTest.title(pics));
		Nav saved = new Nav();
		saved.load(AppState.cameraNavPath, "t_1.nav", false);
		// The new text replaces only the item's first field; the picture name after it is
		// unchanged.
		assertTrue(saved.groups.entries[0].content.startsWith("雷峰塔|a.jpg|"));
	}
}
