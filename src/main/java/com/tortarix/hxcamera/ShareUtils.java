/*
 * Gathers the app's shared state and helpers outside AppState: intent keys and broadcast actions,
 * the logged-in account, folder and server paths, bitmap loading and saving, voice recording and
 * playback, location updates and server calls. Paths come from AppState's folders and server
 * address; they are set when the class loads and again by prepare. Server calls run on new threads
 * and report to a Handler with a what, a success flag and an obj, which PicsHandler reads.
 * Recording keeps a flag and a thread between startRecording and stopRecording, and location keeps
 * one listener between startNavigation and stopNavigation.
 */
package com.tortarix.hxcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.tortarix.common.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ShareUtils {
	// Extra keys. WXEntryActivity's item is ShowPics' group and its sub-item ShowPics' item.
	public static final String KEY_START_GROUP = "start_group";
	public static final String KEY_GROUP_INDEX = "group_index";
	public static final String KEY_ITEM_INDEX = "item_index";
	public static final String KEY_MODE = "mode";
	public static final String KEY_AUTO_UPLOAD = "auto_upload";
	public static final String KEY_STORE_TYPE = "store_type";
	public static final String KEY_SHARE = "share";
	public static final String KEY_NEW_FILE = "new_file";
	/**
	 * Its value is the same as EXTRA_EXT_INFO's, so both keys name one extra.
	 */
	public static final String KEY_CHECK_PIC = "ext_info";
	public static final String KEY_PHOTO_PATH = "photo_path";
	public static final String KEY_TYPE = "type";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_UPLOADING = "uploading";
	public static final String KEY_UPLOAD_PROGRESS = "upload_progress";
	public static final String KEY_RECORD_NAME = "record_name";
	public static final String KEY_HAS_PICTURE = "has_picture";
	public static final String KEY_TITLE = "title";
	public static final String KEY_EDIT_MODE = "edit_mode";
	public static final String EXTRA_ITEM_INDEX = KEY_GROUP_INDEX;
	public static final String EXTRA_SUB_INDEX = KEY_ITEM_INDEX;
	public static final String EXTRA_EXT_INFO = KEY_CHECK_PIC;

	public static final String navAction = "com.tortarix.hxcamera.NAV";
	/**
	 * The action that PicsReceiver answers.
	 */
	public static final String shareAction = "com.tortarix.hxcamera.SHARE";
	/**
	 * Broadcast by LoginActivity.setAccount on every account change.
	 */
	public static final String statusAction = "com.tortarix.hxcamera.STATUS";

	/** The file under which a received share's name is written. */
	public static final String SHARE_FILE_NAME = "share.txt";
	public static final String defaultTitle = "未命名";
	public static final String picServerDir = "pic";
	public static final String thumbServerDir = "thumb";
	public static final String voiceServerDir = "voice";
	public static final String dataServerDir = "data";

	/**
	 * Written by LoginActivity.setAccount; NameActivity takes the owner of new trips from it.
	 */
	public static Account account = new Account();
	public static boolean loggedIn = false;
	/**
	 * Written by LoginActivity.setAccount and read through getSessionId.
	 */
	static String sessionId = "";
	public static String simSerial;
	public static boolean located = false;
	/**
	 * Days reported by the server's state page; stays 0 until requestServerState gets an answer.
	 */
	public static int retainDays = 0;
	public static boolean autoPlayVoice = false;
	public static boolean voiceDownloading = false;
	public static String lastNavFile;
	/**
	 * When set, it receives PicsHandler.ACCOUNT on each account change.
	 */
	public static Handler accountHandler;
	public static Handler explorerHandler;
	public static Intent pendingIntent;

	public static String downloadDir;
	public static String navDirCamera;
	public static String navDirShare;
	public static String navDirDefault;
	public static String SHARE_URL;
	public static String uploadUrl;
	public static String uploaderUrl;

	private static boolean gpsEnabled = false;
	/**
	 * volatile because the recording thread polls it while another thread clears it.
	 */
	private static volatile boolean recording = false;
	private static Thread recordThread;

	private static final LocationListener locationListener = location -> {
		// Degrees times a million, truncated toward zero; e.g. longitude 2.5 gives 2500000, and
		// ±180 degrees still fits in an int.
		AppState.location.x = (int) (location.getLongitude() * 1e6);
		AppState.location.y = (int) (location.getLatitude() * 1e6);
		AppState.location.accuracy = location.getAccuracy();
		AppState.location.level = 1;
		located = true;
	};

	static {
		// Reading AppState.dataDir loads AppState first, and its static block sets the folders, so
		// dataDir is set before these paths are built.
		setPaths();
	}

	private static void setPaths() {
		downloadDir = AppState.dataDir + "/download";
		navDirCamera = AppState.dataDir + "/nav/camera";
		navDirShare = AppState.dataDir + "/nav/share";
		navDirDefault = AppState.dataDir + "/nav/default";
		SHARE_URL = AppState.serverUrl + "/share";
		uploadUrl = AppState.serverUrl + "/upload";
		uploaderUrl = AppState.serverUrl + "/uploader";
	}

	/** Makes the app's folders. */
	public static void prepare(boolean flag, int storeType, Handler handler) {
		// The folders are recomputed before they are made, so paths built at class load are
		// refreshed here.
		AppState.initDirs();
		setPaths();
		String[] dirs = {AppState.picDir, AppState.voiceDir, AppState.thumbDir, AppState.photoDir,
				AppState.cameraNavPath, AppState.shareNavPath, downloadDir, navDirCamera, navDirShare, navDirDefault};
		for (String dir : dirs) {
			// mkdirs also makes missing parents and leaves an existing folder as it is.
			new File(dir).mkdirs();
		}
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void initCommonViews(Activity activity) {
		// The application context is kept rather than the activity. This must run before
		// showMessage, download or startNavigation, which use it.
		AppState.context = activity.getApplicationContext();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		AppState.screenWidth = dm.widthPixels;
		AppState.screenHeight = dm.heightPixels;
	}

	public static boolean isOffline(Context ctx) {
		if (NetworkUtil.getNetworkType(ctx) != -1) {
			return false;
		}
		// The offline check also shows the message, so a caller only needs to stop.
		AppState.showMessage("网络未连接，请检查网络设置", (byte) 0, 1);
		return true;
	}

	public static String getStorePath(int storeType) {
		// 2 gives the camera trip folder, 3 the share folder, and anything else the data folder
		// itself.
		switch (storeType) {
		case 2:
			return AppState.cameraNavPath;
		case 3:
			return AppState.shareNavPath;
		default:
			return AppState.dataDir;
		}
	}

	/** The newest trip in path, or null. */
	public static String findNavFile(String path, String navDir) {
		File newest = null;
		// Only names ending in ".nav" count; listFiles gives null for a missing folder, which is
		// treated as empty.
		File[] files = new File(path).listFiles((dir, name) -> name.endsWith(".nav"));
		for (File f : files == null ? new File[0] : files) {
			// Only a strictly newer file wins, so among equal times the first one listed stays.
			if (newest == null || f.lastModified() > newest.lastModified()) {
				newest = f;
			}
		}
		return newest == null ? null : newest.getName();
	}

	public static String makeNavName(String name, int storeType) {
		Time t = new Time();
		t.setToNow();
		// Seconds since the epoch; e.g. name "Trip" gives "Trip_<seconds>.nav", so two trips of
		// the same name made in the same second get one file name.
		return name + "_" + t.toMillis(false) / 1000L + ".nav";
	}

	public static boolean isNumber(String s) {
		// One or more ASCII digits; null, "", signs and spaces fail, and a passing value may still
		// be too large for an int.
		return s != null && s.matches("[0-9]+");
	}

	// pictures

	/** Decodes path sampled to fit w × h pixels; null when it cannot be read. */
	public static Bitmap loadBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size; a file that is not a picture gives non-positive
		// sizes and so null.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// The pixel budget is w × h with no minimum side.
		opts.inSampleSize = computeSampleSize(opts, -1, w * h);
		opts.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static byte[] readBytes(InputStream stream) throws IOException {
		// The try block closes the given stream once it has been read.
		try (InputStream in = stream) {
			return in.readAllBytes();
		}
	}

	public static byte[] readFileBytes(String dir, String name) {
		try {
			return Files.readAllBytes(new File(dir, name).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap decodeBitmap(byte[] data, BitmapFactory.Options opts) {
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * The sample size that keeps the picture within maxPixels and its shorter side at least
	 * minSide (-1: no bound): a power of two up to 8, a multiple of 8 above.
	 */
	public static int computeSampleSize(BitmapFactory.Options opts, int minSide, int maxPixels) {
		double w = opts.outWidth;
		double h = opts.outHeight;
		// lower is the smallest factor that fits maxPixels; e.g. 4000 × 3000 with 480 × 800 =
		// 384000 gives ceil(sqrt(31.25)) = 6.
		int lower = maxPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxPixels));
		// upper keeps both sides at least minSide; with no bound it is 128.
		int upper = minSide == -1 ? 128 : (int) Math.min(Math.floor(w / minSide), Math.floor(h / minSide));
		// With no minSide, or when the two bounds conflict, the pixel bound wins.
		int initial = upper < lower || minSide == -1 ? lower : upper;
		if (initial > 8) {
			// Above 8 the value rounds up to a multiple of 8: 10 becomes 16 and 17 becomes 24.
			return (initial + 7) / 8 * 8;
		}
		int size = 1;
		// Up to 8 it becomes the next power of two at or above: 6 becomes 8 and 3 becomes 4, while
		// 0 or 1 stays 1.
		while (size < initial) {
			size <<= 1;
		}
		return size;
	}

	public static Bitmap rotateBitmap(Bitmap bmp, int degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// Filtering smooths the rotated pixels, and the size follows the rotation, so 90 degrees
		// swaps width and height.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	public static boolean saveBitmap(Bitmap bmp, String dir, String name) {
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			// Always JPEG at quality 90, whatever the name's extension; false when compression
			// fails or the file cannot be opened.
			return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean saveThumbnail(Bitmap bmp, int size, String dir, String name) {
		// size is the thumbnail's longer side in pixels.
		return saveBitmap(scaleBitmap(bmp, size), dir, name);
	}

	/** Scales bmp so that its longer side is maxSide. */
	public static Bitmap scaleBitmap(Bitmap bmp, double maxSide) {
		if (bmp == null) {
			return null;
		}
		// Also enlarges a smaller picture; e.g. 1600 × 1200 with maxSide 200 gives scale 0.125 and
		// 200 × 150. Each side is at least 1 pixel.
		double scale = maxSide / Math.max(bmp.getWidth(), bmp.getHeight());
		return Bitmap.createScaledBitmap(bmp, (int) Math.max(1, Math.round(bmp.getWidth() * scale)),
				(int) Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	// voice

	/**
	 * Records voiceDir/name: a WAV (8 kHz, mono, 16 bit) from AudioRecord on a thread, returning
	 * null; else a 3gp from the returned MediaRecorder.
	 */
	public static MediaRecorder startRecording(boolean wav, String name) {
		final File file = new File(AppState.voiceDir, name);
		if (wav) {
			// Set before the thread starts, so its loop cannot see false and exit at once.
			recording = true;
			recordThread = new Thread() {
				@Override
				public void run() {
					recordWav(file);
				}
			};
			recordThread.start();
			return null;
		}
		MediaRecorder recorder = new MediaRecorder();
		// MediaRecorder needs the source, format, encoder and file set in this order before
		// prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getPath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			// A failed prepare is only printed, and the recorder is still returned for
			// stopRecording.
			e.printStackTrace();
		}
		return recorder;
	}

	private static void recordWav(File file) {
		// The minimum buffer for these settings serves both as AudioRecord's buffer and as the
		// size of each read.
		int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		byte[] buffer = new byte[size];
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(0);
			// Reserves the 44-byte WAV header, which is filled in once the data length is known.
			out.write(new byte[44]);
			record.startRecording();
			while (recording) {
				int n = record.read(buffer, 0, size);
				if (n > 0) {
					out.write(buffer, 0, n);
				}
			}
			record.stop();
			// The data is everything after the header; e.g. 3 seconds at 8000 two-byte samples is
			// 48000 bytes, so the RIFF size is 36 + 48000 = 48036.
			int data = (int) out.length() - 44;
			ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			// PCM format 1, one channel, 8000 Hz, a byte rate of 8000 × 2 = 16000, a block align
			// of 2 and 16 bits per sample.
			head.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
			out.seek(0);
			out.write(head.array());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Released on every path, write failures included.
			record.release();
		}
	}

	public static void stopRecording(boolean wav, MediaRecorder recorder) {
		// Only the 3gp path has a recorder; the WAV path passes null.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
		}
		// Clearing the flag ends the read loop, and joining waits until the header is written, so
		// the file is complete when this returns.
		recording = false;
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			recordThread = null;
		}
	}

	/**
	 * Returns null so a caller can write player = stopPlayer(player).
	 */
	public static MediaPlayer stopPlayer(MediaPlayer player) {
		if (player != null) {
			player.release();
		}
		return null;
	}

	/** Plays voiceDir/name when the file is there; the player, or null. */
	public static MediaPlayer playVoice(MediaPlayer player, String name, byte kind, Handler handler,
			short index, boolean changed) {
		File file = new File(AppState.voiceDir, name);
		// A missing file gives null without creating a player.
		if (!file.exists()) {
			return null;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(file.getPath());
			mp.prepare();
			mp.start();
			return mp;
		} catch (IOException | RuntimeException e) {
			// The new player is released when setup or start fails, and null is returned.
			mp.release();
			return null;
		}
	}

	// location

	public static void setGpsEnabled(boolean enabled) {
		// Read only by startNavigation, so a change takes effect at its next call.
		gpsEnabled = enabled;
	}

	/** Location updates into AppState.location; located is set at the first fix. */
	public static void startNavigation() {
		LocationManager lm = (LocationManager) AppState.context.getSystemService(Context.LOCATION_SERVICE);
		// Uses GPS when enabled, else the network provider, with at most one update a second, no
		// distance minimum and delivery on the main looper.
		lm.requestLocationUpdates(gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
				1000L, 0f, locationListener, Looper.getMainLooper());
	}

	public static void stopNavigation() {
		LocationManager lm = (LocationManager) AppState.context.getSystemService(Context.LOCATION_SERVICE);
		// The listener is a single static instance, so this removes it whichever provider was
		// requested.
		lm.removeUpdates(locationListener);
	}

	public static void stopGps() {
		// Updates already requested continue; stopNavigation is what ends them.
		setGpsEnabled(false);
	}

	// server

	private static String encode(String s) {
		// null becomes ""; URLEncoder writes a space as "+".
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** On a thread, POSTs dir/name to url; sends handler message what, arg1 = 1 on success, obj = name. */
	public static void uploadFile(Activity activity, String navFile, int a, short groupIndex,
			short itemIndex, String dir, String name, String serverDir, String url, String session,
			int what, Handler handler, boolean b, int uploader) {
		// obj is the file name, for handlers that do not read a ListPosition.
		upload(dir, name, serverDir, url, session, what, handler, uploader, name);
	}

	/** uploadFile, with obj = position. */
	public static void uploadItem(Activity activity, ListPosition position, int a, short groupIndex,
			short itemIndex, String dir, String name, String serverDir, String url, String session,
			int what, Handler handler, boolean b, int uploader) {
		// PicsHandler's case 62 casts obj to ListPosition, so uploads meant for it go through
		// here.
		upload(dir, name, serverDir, url, session, what, handler, uploader, position);
	}

	private static void upload(final String dir, final String name, String serverDir, String url,
			String session, final int what, final Handler handler, int uploader, final Object obj) {
		// The server folder, file name, session and uploader travel in the query, and the file
		// itself is the body.
		final String target = url + "?dir=" + encode(serverDir) + "&name=" + encode(name)
				+ "&session=" + encode(session) + "&uploader=" + uploader;
		new Thread() {
			@Override
			public void run() {
				// A missing file fails without touching the network; an empty file still posts a
				// zero-length body.
				byte[] body = readFileBytes(dir, name);
				boolean ok = body != null && AppState.http(target, body) != null;
				// arg1 carries success and arg2 is always 0.
				handler.obtainMessage(what, ok ? 1 : 0, 0, obj).sendToTarget();
			}
		}.start();
	}

	/** Sets retainDays from the server. */
	public static void requestServerState(Handler handler) {
		new Thread() {
			@Override
			public void run() {
				byte[] answer = AppState.http(AppState.serverUrl + "/state", null);
				if (answer != null) {
					// The answer must be a decimal integer, with optional surrounding whitespace.
					retainDays = Integer.parseInt(new String(answer, StandardCharsets.UTF_8).trim());
				}
			}
		}.start();
	}

	/** Posts count to a statistics page; once "totaldowned_…" is counted, statistics.txt says so. */
	public static void postStatistics(Handler handler, final String page, final int count) {
		new Thread() {
			@Override
			public void run() {
				// The empty body still makes the request a POST.
				if (AppState.http(AppState.serverUrl + "/" + page + "?count=" + count, new byte[0]) != null
						&& page.startsWith("totaldowned_")) {
					AppState.writeFile(AppState.dataDir, "statistics.txt", String.valueOf(count));
				}
			}
		}.start();
	}

	/** Records the trip as the last one shared and broadcasts action with these extras. */
	public static void share(Context ctx, String action, int storeType, short groupIndex, int itemIndex,
			byte type) {
		// Remembers the trip's file name at the time of sharing.
		lastNavFile = AppState.nav.fileName;
		Intent intent = new Intent(action);
		intent.putExtra(KEY_STORE_TYPE, storeType);
		// groupIndex goes in as a short extra and type as a byte, so receivers must read them with
		// getShortExtra and getByteExtra.
		intent.putExtra(KEY_GROUP_INDEX, groupIndex);
		intent.putExtra(KEY_ITEM_INDEX, itemIndex);
		intent.putExtra(KEY_TYPE, type);
		ctx.sendBroadcast(intent);
	}

	public static byte getShareType(int storeType) {
		// Store type 3, the share folder, gives 111; every other store type gives 110.
		return (byte) (storeType == 3 ? 111 : 110);
	}

	/** Opens NameActivity on the title of item (groupIndex, itemIndex), for result requestCode. */
	public static void openEditor(Activity activity, int requestCode, int storeType, short groupIndex,
			short itemIndex) {
		Intent intent = new Intent(activity, NameActivity.class);
		intent.putExtra(KEY_STORE_TYPE, storeType);
		// Widened to int because NameActivity reads these with getIntExtra, which would not find a
		// short extra and would fall back to -1.
		intent.putExtra(KEY_START_GROUP, (int) groupIndex);
		intent.putExtra(KEY_ITEM_INDEX, (int) itemIndex);
		activity.startActivityForResult(intent, requestCode);
	}
}
