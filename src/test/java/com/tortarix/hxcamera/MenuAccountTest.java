/*
 * Drives the two popup menus of ShowPics and the login and password screens they open. Menus are
 * read back as their button texts and pressed by text. Account screens are built from the intent
 * ShowPics started, filled in and submitted, and the test then waits until they finish or show a
 * toast. The account tests run against a StubServer whose users.txt holds the accounts. They check
 * the server's answer, and afterwards how ShowPics redraws its title button and names photos.
 */
package com.tortarix.hxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.tortarix.common.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The menus, the account screens and the broadcasts, through ShowPics. */
public class MenuAccountTest extends AppTestBase {
	/**
	 * Texts come back in child order, which is the order the menu shows them.
	 */
	static List<String> buttons(PopupWindow menu) {
		List<String> texts = new ArrayList<>();
		ViewGroup box = (ViewGroup) menu.getContentView();
		for (int i = 0; i < box.getChildCount(); i++) {
			texts.add(((Button) box.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	ShowPics start(String trip) throws Exception {
		writeFile(AppState.cameraNavPath, "t_1.nav", trip);
		return launch(new Intent(app, ShowPics.class)).get();
	}

	/** Fills the account screen that pics opened from its menu and waits for the server's answer. */
	static <T extends Activity> T fill(ShowPics pics, Class<T> screen, int first, String a, int second, String b)
			throws Exception {
		// Uses the last intent ShowPics started, so the caller must have opened the screen just
		// before.
		T activity = Robolectric.buildActivity(screen, shadowOf(pics).getNextStartedActivity()).setup().get();
		((EditText) activity.findViewById(first)).setText(a);
		((EditText) activity.findViewById(second)).setText(b);
		// Clears the old toast, so the wait below stops on this submission's toast and not on an
		// earlier one.
		ShadowToast.reset();
		activity.findViewById(R.id.btn_ok).performClick();
		// A finishing screen means the input was accepted. A toast without finishing means it was
		// refused and the screen stays open.
		waitFor(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return activity;
	}

	/**
	 * The resource id the title-left background was built from: head when logged out, head1 when
	 * logged in.
	 */
	static int titleButton(ShowPics pics) {
		return shadowOf(pics.findViewById(R.id.btn_title_left).getBackground()).getCreatedFromResId();
	}

	@Test
	public void cameraMenuOffersEachModesActions() throws Exception {
		ShowPics pics = start("西湖|0|0|0|0\n|a.jpg||0|0|0|0|0");
		pics.findViewById(R.id.btn_title_makenav).performClick();
		// Mode 0 shows three entries. Setting mode 1 or editMode changes the list the next time
		// the menu opens.
		assertEquals(List.of("新建", "上传", "分享"), buttons(pics.cameraMenu));

		pics.mode = 1;
		pics.findViewById(R.id.btn_title_makenav).performClick();
		assertEquals(List.of("编辑", "上传", "分享到微信", "自动播放"), buttons(pics.cameraMenu));
		// Choosing an entry sets its flag and also dismisses the menu.
		clickMenu(pics.cameraMenu, "自动播放");
		assertTrue(ShareUtils.autoPlayVoice);
		assertFalse(pics.cameraMenu.isShowing());

		pics.editMode = true;
		pics.findViewById(R.id.btn_title_makenav).performClick();
		assertEquals(List.of("编辑文字", "退出编辑"), buttons(pics.cameraMenu));
		clickMenu(pics.cameraMenu, "退出编辑");
		assertFalse(pics.editMode);
	}

	@Test
	public void logsInChangesPasswordAndLogsOut() throws Exception {
		startServer(0);
		// One account line: the name, the password, and the ids 5 and 1. These later show up as
		// userId and as the photo-name prefix.
		writeFile(serverDir.getPath(), "users.txt", "lin secret 5 1\n");
		ShowPics pics = start("西湖|0|0|0|0");
		pics.findViewById(R.id.btn_title_left).performClick();
		assertEquals(List.of("登录", "导出", "分享列表"), buttons(pics.loginMenu));
		clickMenu(pics.loginMenu, "导出");
		assertEquals("导出文件将保存至SD卡的hxcamera下，方便您转到电脑上查看或保管！", dialogMessage());

		pics.findViewById(R.id.btn_title_left).performClick();
		clickMenu(pics.loginMenu, "登录");
		// An empty password is refused with a toast, and the screen stays open.
		assertFalse(fill(pics, LoginActivity.class, R.id.et_user, "lin", R.id.et_password, "").isFinishing());
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		// openAccount reopens the login screen directly, without going through the menu.
		pics.openAccount();
		assertFalse(fill(pics, LoginActivity.class, R.id.et_user, "lin", R.id.et_password, "wrong").isFinishing());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.head, titleButton(pics));
		pics.openAccount();
		// Success finishes the screen and swaps the title icon. It also stores user 5 and a
		// 36-character session id.
		assertTrue(fill(pics, LoginActivity.class, R.id.et_user, "lin", R.id.et_password, "secret").isFinishing());
		assertEquals(R.drawable.head1, titleButton(pics));
		assertEquals(5, ShareUtils.account.userId);
		assertEquals(36, ShareUtils.getSessionId().length());
		CameraVoiceTest.fix(1, 1);
		// Photos taken while logged in are named from the account ids, 5_1_.
		assertTrue(CameraVoiceTest.snap(pics, 40, 30, 0).getName().startsWith("5_1_"));

		pics.findViewById(R.id.btn_title_left).performClick();
		// Logged in, the menu replaces 登录 with password change and logout, and keeps the other two
		// entries.
		assertEquals(List.of("修改密码", "注销", "导出", "分享列表"), buttons(pics.loginMenu));
		clickMenu(pics.loginMenu, "修改密码");
		assertTrue(fill(pics, ModPwdActivity.class, R.id.et_old, "secret", R.id.et_new, "newer").isFinishing());
		pics.findViewById(R.id.btn_title_left).performClick();
		clickMenu(pics.loginMenu, "注销");
		assertFalse(ShareUtils.loggedIn);
		assertEquals(R.drawable.head, titleButton(pics));
		// The password screen finishes at once when opened while logged out.
		assertTrue(Robolectric.buildActivity(ModPwdActivity.class).setup().get().isFinishing());

		pics.openAccount();
		// The server now holds the changed password: the old one fails and the new one succeeds.
		assertFalse(fill(pics, LoginActivity.class, R.id.et_user, "lin", R.id.et_password, "secret").isFinishing());
		pics.openAccount();
		assertTrue(fill(pics, LoginActivity.class, R.id.et_user, "lin", R.id.et_password, "newer").isFinishing());
	}

	@Test
	public void newTripAsksToShareTheLastSharedTripFirst() throws Exception {
		ShowPics pics = start("西湖|0|0|0|0\n|a.jpg||0|0|0|0|0");
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "新建");
		// With no trip remembered as shared yet, 新建 goes straight to NameActivity.
		assertEquals(NameActivity.class.getName(), shadowOf(pics).getNextStartedActivity().getComponent().getClassName());

		pics.findViewById(R.id.btn_title_left).performClick();
		clickMenu(pics.loginMenu, "分享列表");
		// Opening the share list records t_1.nav as the last shared trip. Because that trip is not
		// uploaded, the app first asks about uploading it.
		assertEquals("t_1.nav", ShareUtils.lastNavFile);
		assertEquals("分享前需上传到云端。现在上传吗？", dialogMessage());
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "新建");
		// Once a trip is remembered, 新建 asks about sharing it and starts nothing until answered;
		// the positive answer then opens NameActivity.
		assertEquals("要将西湖分享给好友吗?", dialogMessage());
		assertEquals(null, shadowOf(pics).getNextStartedActivity());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(NameActivity.class.getName(), shadowOf(pics).getNextStartedActivity().getComponent().getClassName());

		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "分享");
		assertEquals("要将西湖分享给好友吗?", dialogMessage());
		// Declining the share question raised by the share entry leads on to the upload question.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("分享前需上传到云端。现在上传吗？", dialogMessage());
	}
}
