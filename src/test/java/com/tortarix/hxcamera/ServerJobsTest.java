/*
 * Drives ShowPics against the local server that startServer runs over serverDir, then checks what
 * lands in that folder and what the trip file and AppState.nav record afterwards. startWithTrip
 * lays out pictures, thumbnails, a voice note and a trip, launches ShowPics, and waits until the
 * start's server call has set ShareUtils.retainDays. upload walks the camera menu and its notices,
 * then blocks until the upload dialog closes, so results are read only after a run has ended. The
 * start tests read the counter files the server appends to and the install offer.
 */
package com.tortarix.hxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tortarix.common.AppState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Uploads, downloads and the start's server calls, through ShowPics and the stand-in. */
public class ServerJobsTest extends AppTestBase {
	/**
	 * Two items: a.jpg with one voice note, v.wav, and b.jpg without one. Every upload flag starts
	 * at 0, so the first upload has five files to send; with the trip data that gives the six
	 * steps the first test expects.
	 */
	static final String TRIP = "未命名|0|0|0|0\n|a.jpg|1~v.wav|0|0|0|0|0^|b.jpg||0|0|0|0|0";

	/**
	 * Thumbnails are stored with a leading underscore, which is the name later looked for in the
	 * server's thumb folder.
	 */
	ShowPics startWithTrip(int retainDays, String trip) throws Exception {
		startServer(retainDays);
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			writePicture(AppState.picDir, name, 40, 30);
			writePicture(AppState.thumbDir, "_" + name, 20, 15);
		}
		writeFile(AppState.voiceDir, "v.wav", "RIFF");
		writeFile(AppState.cameraNavPath, "未命名.nav", trip);
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		// This wait matters because upload() reads retainDays to decide whether a second notice
		// appears, and the value only arrives through the start's server call.
		waitFor(() -> ShareUtils.retainDays == retainDays);
		return pics;
	}

	File onServer(String path) {
		return new File(serverDir, path);
	}

	/** Upload from the camera menu, logged out, through the notices; waits for the run's end. */
	static void upload(ShowPics pics) throws Exception {
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "上传");
		assertEquals("您还未登录。登录后上传，方便您今后管理相片！", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The retain-days notice appears only when the server reported a positive count. With 0,
		// the first positive click already starts the run.
		if (ShareUtils.retainDays > 0) {
			assertEquals("上传后服务器将保留" + ShareUtils.retainDays + "天", dialogMessage());
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
		// The closed dialog is kept, so callers read getMax() from it afterwards as the number of
		// steps that run planned.
		waitFor(() -> !pics.uploadDialog.isShowing());
	}

	@Test
	public void uploadsATripAndThenOnlyWhatChanged() throws Exception {
		ShowPics pics = startWithTrip(3, TRIP);
		upload(pics);
		assertEquals(6, pics.uploadDialog.getMax());
		assertEquals("上传完成", toast());
		for (String path : new String[] {"pic/a.jpg", "pic/b.jpg", "thumb/_a.jpg", "thumb/_b.jpg", "voice/v.wav"}) {
			assertTrue(path, onServer(path).exists());
		}
		assertTrue(Files.readString(onServer("data/未命名.spd").toPath()).startsWith("未命名|0|0|"));
		// The three flags after the voice list turn to 1 for what was sent: picture, thumbnail and
		// voice for a.jpg, and picture and thumbnail only for b.jpg, which has no voice.
		assertEquals("|a.jpg|1~v.wav|1|1|1|0|0^|b.jpg||1|1|0|0|0", AppState.nav.groups.entries[0].content);
		assertEquals(1, AppState.nav.uploaded);
		assertEquals(1700000000, AppState.nav.uploadTime);
		// The trip file is renamed to carry the upload time, so the old name disappears, and the
		// next upload stores the data under the new name.
		assertEquals("未命名_1700000000.nav", AppState.nav.fileName);
		assertTrue(new File(AppState.cameraNavPath, "未命名_1700000000.nav").exists());
		assertFalse(new File(AppState.cameraNavPath, "未命名.nav").exists());

		// Removing a file on the server does not make it resend: the flags say it is there, so the
		// second run has one step, the trip data, and pic/a.jpg stays missing.
		Files.delete(onServer("pic/a.jpg").toPath());
		upload(pics);
		assertEquals(1, pics.uploadDialog.getMax());
		assertTrue(onServer("data/未命名_1700000000.spd").exists());
		assertFalse(onServer("pic/a.jpg").exists());

		// Eight days on is more than the three retain days, so every file counts as expired: all
		// six steps run again and pic/a.jpg comes back.
		SystemClock.setCurrentTimeMillis(NOW + 8 * 86400000L);
		upload(pics);
		assertEquals(6, pics.uploadDialog.getMax());
		assertTrue(onServer("pic/a.jpg").exists());
	}

	@Test
	public void cancelledUploadStopsAndAFailedLastStepSaysSo() throws Exception {
		// With retainDays 0 there is a single notice. It is clicked directly so the looper can be
		// stepped task by task until uploadDialog exists.
		ShowPics pics = startWithTrip(0, TRIP);
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "上传");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (pics.uploadDialog == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The dialog's positive button cancels the run. After the first step nothing more is sent:
		// no data folder and no b.jpg appear.
		pics.uploadDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> pics.uploadProgress == 1);
		// The condition never holds, so this waits out waitFor's full time, giving a run that
		// ignored the cancel the chance to send more before the checks.
		waitFor(() -> false);
		assertEquals(1, pics.uploadProgress);
		assertFalse(onServer("data").exists());
		assertFalse(onServer("pic/b.jpg").exists());

		// A plain file named data stops the server from creating the data folder, so storing the
		// trip, the last step, fails. The run then reports the error, and nav.uploaded stays 0.
		Files.write(onServer("data").toPath(), new byte[0]);
		upload(pics);
		assertEquals("上传出错", toast());
		assertEquals(0, AppState.nav.uploaded);

		// Offline, the upload item only shows a toast; the latest dialog staying the same object
		// shows that no notice opened.
		setOnline(false);
		Dialog last = ShadowAlertDialog.getLatestAlertDialog();
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "上传");
		assertEquals("网络未连接，请检查网络设置", toast());
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void autoUploadSendsEachPhotoAndVoiceNote() throws Exception {
		// The auto-upload extra sends each new photo and each finished recording without the menu.
		// The thumbnail is waited on, then the picture is checked.
		startServer(0);
		writeFile(AppState.cameraNavPath, "t_1.nav", "西湖|0|0|0|0");
		ShowPics pics = launch(new Intent(app, ShowPics.class).putExtra(ShareUtils.KEY_AUTO_UPLOAD, true)).get();
		CameraVoiceTest.fix(120.15, 30.25);
		String photo = CameraVoiceTest.snap(pics, 80, 60, 0).getName();
		waitFor(() -> onServer("thumb/_" + photo).exists());
		assertTrue(onServer("pic/" + photo).exists());

		// A press and a release on the talk view, two seconds apart on the shadow clock, make one
		// recording; recordName is the name the server must receive.
		pics.onTouch(pics.findViewById(R.id.tv_talk), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		SystemClock.setCurrentTimeMillis(NOW + 2000);
		pics.onTouch(pics.findViewById(R.id.tv_talk), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> onServer("voice/" + pics.recordName).exists());
		assertTrue(onServer("voice/" + pics.recordName).exists());
	}

	@Test
	public void viewFetchesPicturesAndVoicesFromTheServer() throws Exception {
		// The header is another account's (7|1) and marks a.jpg and v.wav as uploaded, but the
		// device folders are empty, so opening the trip downloads both behind downloadDialog.
		startServer(0);
		writeFile(AppState.cameraNavPath, "t_1.nav", "他的|7|1|0|0\n|a.jpg|1~v.wav|1|1|1|0|0^|b.jpg||1|1|0|0|0");
		writeFile(serverDir + "/voice", "v.wav", "RIFF");
		writePicture(serverDir + "/pic", "a.jpg", 40, 30);
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		assertEquals("正从网上下载...", shadowOf(pics.downloadDialog).getMessage().toString());
		waitFor(() -> shown(pics) != null && new File(AppState.voiceDir, "v.wav").exists());
		assertNotNull(shown(pics));
		assertFalse(pics.downloadDialog.isShowing());
		assertTrue(new File(AppState.voiceDir, "v.wav").exists());

		ProgressDialog cancelled;
		// handle is synchronized on the server, so holding its lock keeps the next item's download
		// unanswered while its dialog is cancelled. A new dialog must then replace the cancelled
		// one.
		synchronized (server) { // the server answers once the dialog is cancelled
			pics.findViewById(R.id.btn_next).performClick();
			cancelled = pics.downloadDialog;
			cancelled.cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> pics.downloadDialog != cancelled);
		assertNotSame(cancelled, pics.downloadDialog);
	}

	@Test
	public void firstStartReadsStateCountsAndOffersANewerVersion() throws Exception {
		// Retain days of 5 come back through /state. With no local statistics.txt this is a first
		// start: both totaldowned_hxcamera.asp and statistics_hxcamera.asp get a count of 1, and
		// the newer apk brings the install offer.
		startServer(5);
		// The empty write only makes the download folder; the copy then overwrites the file with
		// the real package.
		writeFile(serverDir + "/download", "hxcamera.apk", "");
		Files.copy(getClass().getResourceAsStream("/newer.apk"), onServer("download/hxcamera.apk").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		launch(new Intent(app, ShowPics.class));
		File statistics = new File(AppState.dataDir, "statistics.txt");
		waitFor(() -> statistics.exists() && ShadowAlertDialog.getLatestAlertDialog() != null
				&& onServer("statistics/statistics_hxcamera.asp").exists());
		assertEquals(5, ShareUtils.retainDays);
		assertEquals("发现新版本2.0，现在安装吗？", dialogMessage());
		assertEquals("1\n", Files.readString(onServer("statistics/totaldowned_hxcamera.asp").toPath()));
		assertEquals("1\n", Files.readString(onServer("statistics/statistics_hxcamera.asp").toPath()));
	}

	@Test
	public void laterStartCountsOnceAndOffersNoSameVersion() throws Exception {
		// statistics.txt already holding 1 makes this a later start, so only
		// statistics_hxcamera.asp is posted, with 0. The served apk is the app's own resource
		// package, so no install offer may follow its download.
		startServer(0);
		writeFile(AppState.dataDir, "statistics.txt", "1");
		writeFile(serverDir + "/download", "hxcamera.apk", "");
		Files.copy(Paths.get("target/resources.ap_"), onServer("download/hxcamera.apk").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		launch(new Intent(app, ShowPics.class));
		waitFor(() -> onServer("statistics/statistics_hxcamera.asp").exists()
				&& new File(ShareUtils.downloadDir, "hxcamera.apk").exists());
		// Waits out the full time so that a late install dialog would still be caught by the null
		// check.
		waitFor(() -> false);
		assertEquals("0\n", Files.readString(onServer("statistics/statistics_hxcamera.asp").toPath()));
		assertFalse(onServer("statistics/totaldowned_hxcamera.asp").exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
