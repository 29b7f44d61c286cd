/*
 * Gives every Robolectric test the same starting point: freshProcess resets the static state in
 * AppState and ShareUtils, sets the clock to NOW, grants the permissions and reports the device
 * offline. Tests that need the network call startServer, which points AppState.serverUrl at a
 * StubServer and goes online; stopServer shuts it down after each test. The static helpers drive
 * ShowPics from outside. They write trip and picture files, press menu and dialog buttons, and
 * read the latest dialog or toast. They also pump the main looper, so that posted work and
 * background results reach the UI before the asserts run.
 */
package com.tortarix.hxcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;


import com.tortarix.common.AppState;
import com.tortarix.common.Nav;
import com.tortarix.common.NavLocation;
import com.tortarix.common.NavType;
import com.tortarix.common.SharedNav;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** What each test starts from: a fresh app process, as Android would give one, at a set time. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Milliseconds since the epoch. The app puts NOW/1000 = 1700000000 into names such as
	 * 0_0_1700000000.jpg, so tests can predict those names.
	 */
	static final long NOW = 1_700_000_000_000L;
	Application app;
	StubServer server;
	File serverDir;

	@Before
	public void freshProcess() {
		app = RuntimeEnvironment.getApplication();
		SystemClock.setCurrentTimeMillis(NOW);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppState.nav = new Nav();
		AppState.currentPhoto = new SharedNav();
		AppState.navType = NavType.NAVTYPENon;
		AppState.location = new NavLocation();
		AppState.player = null;
		ShareUtils.account = new Account();
		ShareUtils.loggedIn = false;
		ShareUtils.sessionId = "";
		ShareUtils.retainDays = 0;
		ShareUtils.lastNavFile = null;
		ShareUtils.autoPlayVoice = false;
		ShareUtils.located = false;
		// startServer repeats this same call once serverUrl points at the stub.
		ShareUtils.prepare(false, 2, null);
		// Tests start offline, so nothing reaches for the network until startServer switches it
		// on.
		setOnline(false);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Each call gets its own temporary directory, which tests fill with files such as users.txt
	 * before the app asks the server for them.
	 */
	void startServer(int retainDays) throws Exception {
		serverDir = Files.createTempDirectory("server").toFile();
		server = new StubServer(0, serverDir, retainDays);
		AppState.serverUrl = server.url();
		ShareUtils.prepare(false, 2, null);
		setOnline(true);
	}

	/**
	 * Replaces the active network with a Wi-Fi NetworkInfo that is either CONNECTED and available,
	 * or DISCONNECTED and unavailable.
	 */
	void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	static void writeFile(String dir, String name, String text) throws Exception {
		new File(dir).mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds, as background work reports back. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds. On timeout it returns quietly, and the
		// caller's asserts fail instead.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Writes an all-red JPEG of w×h pixels at quality 90, so the app's decoders get a real picture
	 * of known size.
	 */
	static void writePicture(String dir, String name, int w, int h) throws Exception {
		new File(dir).mkdirs();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Takes every child of the menu's content view to be a Button. After the click it idles the
	 * looper so the click handler finishes. A text that matches no button fails the test.
	 */
	static void clickMenu(PopupWindow menu, String text) {
		ViewGroup box = (ViewGroup) menu.getContentView();
		for (int i = 0; i < box.getChildCount(); i++) {
			if (((Button) box.getChildAt(i)).getText().toString().equals(text)) {
				box.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu button " + text);
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * which is one of the DialogInterface.BUTTON_ constants, pressed on the most recent alert
	 * dialog; the looper is idled so its handler has run.
	 */
	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The picture that ShowPics shows, or null. */
	static Bitmap shown(ShowPics pics) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) pics.findViewById(R.id.iv_img)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/**
	 * Idles first, so a toast posted to the main looper has been shown. Returns null when no toast
	 * has been shown since the last reset.
	 */
	static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * setup takes the activity through create, start and resume, so ShowPics has loaded its trip
	 * and registered its listeners before the test looks.
	 */
	static ActivityController<ShowPics> launch(Intent intent) {
		return Robolectric.buildActivity(ShowPics.class, intent).setup();
	}
}
