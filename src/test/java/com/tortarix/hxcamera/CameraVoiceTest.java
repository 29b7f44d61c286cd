/*
 * Drives ShowPics in camera mode against a trip written as t_1.nav in AppState.cameraNavPath.
 * Location readings come in through the shadow LocationManager. The camera app is played by
 * answering the ACTION_IMAGE_CAPTURE request with a JPEG written to its EXTRA_OUTPUT path. Voice
 * notes come from a fake AudioRecord source. Each test then checks the files the app wrote, the
 * item text in the trip and the views ShowPics shows.
 */
package com.tortarix.hxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.tortarix.common.AppState;
import com.tortarix.common.NavType;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Photos, voice notes and location through ShowPics. */
public class CameraVoiceTest extends AppTestBase {
	/**
	 * A header line, then one group holding a single item, a.jpg, with an empty voice field and
	 * all numeric fields zero.
	 */
	static final String TRIP = "西湖|0|0|0|0\n|a.jpg||0|0|0|0|0";

	ShowPics cameraWithTrip(String trip) throws Exception {
		writeFile(AppState.cameraNavPath, "t_1.nav", trip);
		return launch(new Intent(app, ShowPics.class)).get();
	}

	static LocationManager locationManager() {
		return (LocationManager) AppState.context.getSystemService(LocationManager.class);
	}

	/**
	 * Takes degrees; the app stores them as millionths, so a longitude of 120.15 becomes
	 * 120150000.
	 */
	static void fix(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(5f);
		shadowOf(locationManager()).simulateLocation(location);
		// Idles the main looper so the location listener has run before the test reads
		// AppState.location or ShareUtils.located.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Presses the shutter with a fix and answers as the camera app does, with picture. */
	static File snap(ShowPics pics, int w, int h, int orientation) throws Exception {
		// The shutter is btn_next, and the activity it starts must be the image-capture request.
		pics.findViewById(R.id.btn_next).performClick();
		Intent camera = shadowOf(pics).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writePicture(out.getParent(), out.getName(), w, h);
		// An orientation of 0 leaves the file with no EXIF orientation tag.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(out.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		// RESULT_OK arrives with no data, so the app must read the picture from the output file it
		// named itself.
		shadowOf(pics).receiveResult(camera, Activity.RESULT_OK, null);
		return out;
	}

	@Test
	public void takesAGeotaggedPhoto() throws Exception {
		ShowPics pics = cameraWithTrip(TRIP);
		// With no location yet, the shutter only asks first; declining starts no camera.
		pics.findViewById(R.id.btn_next).performClick();
		assertEquals("还没定位，所拍照片不能在地图上显示。是否继续？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(pics).getNextStartedActivity());

		fix(120.15, 30.25);
		assertTrue(ShareUtils.located);
		File out = snap(pics, 80, 60, 0);
		// The name is userId_subId_seconds. Logged out, both ids are 0, and the clock gives
		// 1700000000.
		assertEquals(new File(AppState.picDir, "0_0_1700000000.jpg"), out);
		assertEquals(80, BitmapFactory.decodeFile(out.getPath()).getWidth());
		// The new item is appended to the group line after a ^. Its last two fields hold the
		// location in millionths of a degree.
		assertEquals("|a.jpg||0|0|0|0|0^|" + out.getName() + "||0|0|0|120150000|30250000",
				new String(Files.readAllBytes(new File(AppState.cameraNavPath, "t_1.nav").toPath()), "UTF-8").split("\n")[1]);
		Bitmap thumb = BitmapFactory.decodeFile(AppState.thumbDir + "/_" + out.getName());
		assertEquals(114, thumb.getHeight());
		Bitmap shown = shown(pics);
		assertTrue(shown.getHeight() > shown.getWidth());
		// After the shot the index moves to item 1, the new one, and the back and talk buttons are
		// shown.
		assertEquals(View.VISIBLE, pics.findViewById(R.id.btn_last).getVisibility());
		assertEquals(View.VISIBLE, pics.findViewById(R.id.tv_talk).getVisibility());
		assertEquals(1, pics.position.itemIndex);

		// A second shot whose file holds two bytes that are no JPEG. The app toasts and clears the
		// shown picture.
		pics.findViewById(R.id.btn_next).performClick();
		Intent camera = shadowOf(pics).getNextStartedActivityForResult().intent;
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] {1, 2});
		shadowOf(pics).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("拍照不成功,可能SD卡空间不够!", toast());
		assertNull(shown(pics));
	}

	@Test
	public void exifOrientationTurnsTheStoredPicture() throws Exception {
		ShowPics pics = cameraWithTrip(TRIP);
		fix(120.15, 30.25);
		// With ROTATE_90 the app turns the pixels themselves, so the stored 80×60 picture decodes
		// as 60×80.
		File out = snap(pics, 80, 60, ExifInterface.ORIENTATION_ROTATE_90);
		Bitmap stored = BitmapFactory.decodeFile(out.getPath());
		assertEquals(60, stored.getWidth());
		assertEquals(80, stored.getHeight());
	}

	@Test
	public void sampleSizeKeepsWithinThePixelBudget() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = 4000;
		opts.outHeight = 3000;
		// 4000×3000 is 12,000,000 pixels. A sample size of 4 would still leave 1000×750 = 750,000,
		// over the 552,960 budget, while 8 gives 500×375 = 187,500.
		assertEquals(8, ShareUtils.computeSampleSize(opts, -1, 960 * 576));
		// With a budget of 60,000, a size of 8 leaves 187,500, too many, while 16 leaves 250×187.5
		// = 46,875.
		assertEquals(16, ShareUtils.computeSampleSize(opts, -1, 300 * 200));
		// -1 for both limits means no limit, so no sampling is done.
		assertEquals(1, ShareUtils.computeSampleSize(opts, -1, -1));
		// With a minimum side of 1000, 3000/1000 = 3, and the expected 4 is the next power of two
		// above that ratio.
		assertEquals(4, ShareUtils.computeSampleSize(opts, 1000, -1));
	}

	/**
	 * Sends a touch with the given action straight to the ShowPics touch handler, as if it came
	 * from tv_talk.
	 */
	void press(ShowPics pics, int action) {
		View talk = pics.findViewById(R.id.tv_talk);
		pics.onTouch(talk, MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void recordsAWavVoiceNote() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each read returns the whole request filled with 7s, so the first sample byte
				// after the header is known.
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		ShowPics pics = cameraWithTrip(TRIP);
		// The voice note goes to the item at itemIndex; 0 is a.jpg.
		pics.position.itemIndex = 0;
		press(pics, MotionEvent.ACTION_DOWN);
		File wav = new File(AppState.voiceDir, pics.recordName);
		// Recording runs in the background, so the test waits until more than 1000 bytes are on
		// disk before releasing.
		waitFor(() -> wav.length() > 1000);
		// Two seconds of holding is long enough to keep. The 500 ms press further down is
		// rejected.
		SystemClock.setCurrentTimeMillis(NOW + 2000);
		press(pics, MotionEvent.ACTION_UP);

		assertTrue(pics.recordName.endsWith("_1700000000.wav"));
		// Reads the 44-byte WAV header: the RIFF size is the file length minus 8, the rate is
		// 8000, there are 16 bits per sample, and the data size is the length minus 44.
		try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
			byte[] head = new byte[44];
			in.readFully(head);
			ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", new String(head, 0, 4));
			assertEquals(wav.length() - 8, b.getInt(4));
			assertEquals("WAVEfmt ", new String(head, 8, 8));
			assertEquals(8000, b.getInt(24));
			assertEquals(16, b.getShort(34));
			assertEquals(wav.length() - 44, b.getInt(40));
			assertEquals(7, in.read());
		}
		// The item's voice field becomes 1~name. The trip is marked modified and not uploaded, and
		// the file on disk is rewritten.
		assertEquals("|a.jpg|1~" + wav.getName() + "|0|0|0|0|0", AppState.nav.groups.entries[0].content);
		assertTrue(AppState.nav.modified);
		assertEquals(0, AppState.nav.uploaded);
		assertTrue(Files.readString(new File(AppState.cameraNavPath, "t_1.nav").toPath()).contains("1~" + wav.getName()));

		SystemClock.setCurrentTimeMillis(NOW + 5000);
		// With useWavFormat off, the next recording is a .3gp made through MediaRecorder.
		pics.useWavFormat = false;
		press(pics, MotionEvent.ACTION_DOWN);
		SystemClock.setCurrentTimeMillis(NOW + 5500);
		// A cancel after 500 ms counts as too short: the app toasts and deletes the partial file.
		press(pics, MotionEvent.ACTION_CANCEL);
		assertTrue(pics.recordName.endsWith(".3gp"));
		assertEquals("录音时间太短！", toast());
		assertTrue(!new File(AppState.voiceDir, pics.recordName).exists());
		MediaRecorder recorder = ShareUtils.startRecording(false, "x.3gp");
		assertEquals(AppState.voiceDir + "/x.3gp", shadowOf(recorder).getOutputPath());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder).getOutputFormat());
	}

	@Test
	public void playsTheItemsVoice() throws Exception {
		// Only the first item's v.wav exists, with a 1000 ms media entry; b.jpg's gone.wav is
		// never written.
		writeFile(AppState.voiceDir, "v.wav", "RIFF");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppState.voiceDir + "/v.wav"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShowPics pics = cameraWithTrip("他的|7|1|0|0\n|a.jpg|1~v.wav|0|0|0|0|0^|b.jpg|1~gone.wav|0|0|0|0|0");
		assertNull(AppState.player);
		pics.findViewById(R.id.voice).performClick();
		assertTrue(AppState.player.isPlaying());

		ShareUtils.autoPlayVoice = true;
		// With autoPlayVoice on, moving to b.jpg finds no playable voice and leaves no player,
		// while moving back starts a.jpg's.
		pics.findViewById(R.id.btn_next).performClick();
		assertNull(AppState.player);
		pics.findViewById(R.id.btn_last).performClick();
		assertNotNull(AppState.player);
	}

	@Test
	public void cameraModeFollowsLocationUntilItLeaves() throws Exception {
		writeFile(AppState.cameraNavPath, "t_1.nav", TRIP);
		ActivityController<ShowPics> controller = launch(new Intent(app, ShowPics.class));
		// Camera mode sets the walker nav type and registers exactly one location listener.
		assertEquals(NavType.NAVTYPEWalker, AppState.navType);
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
		fix(116.4, 39.9);
		assertEquals(116400000, AppState.location.x);
		assertEquals(39900000, AppState.location.y);
		assertEquals(5f, AppState.location.accuracy, 0f);
		// Destroying the activity unregisters the listener. A fresh camera launch then registers
		// one again, not two.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

		ActivityController<ShowPics> again = launch(new Intent(app, ShowPics.class));
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
		again.pause().stop().destroy();
		// With the toview extra the activity opens in mode 1, where it registers no location
		// listener.
		ShowPics viewer = launch(new Intent(app, ShowPics.class).putExtra("toview", true)).get();
		assertEquals(1, viewer.mode);
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}
}
