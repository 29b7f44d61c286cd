/*
 * Holds the app's shared state as statics: the open trip, the shared trip, the media player, the
 * last location, the application context, the storage folders, the screen and picture sizes and
 * the server address. It also provides the helpers the rest of the app builds on: literal
 * splitting for the trip text format, small file writes and copies, Toasts, and blocking HTTP
 * calls. fetch runs those calls directly, and download runs them on its own thread and reports
 * through a Handler. The folder paths are set when the class loads and again by initDirs. context
 * stays null until ShareUtils.initCommonViews sets it, so showMessage and download need that call
 * first.
 */
package com.tortarix.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.tortarix.hxcamera.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

public class AppState {
	public static Nav nav = new Nav();
	public static SharedNav currentPhoto = new SharedNav();
	public static NavType navType = NavType.NAVTYPENon;
	public static MediaPlayer player;
	public static NavLocation location = new NavLocation();
	/** The application context, for Toasts and the location service. */
	public static Context context;

	public static String dataDir;
	public static String picDir;
	public static String voiceDir;
	public static String thumbDir;
	public static String photoDir;
	public static String cameraNavPath;
	public static String shareNavPath;

	/**
	 * Defaults until ShareUtils.initCommonViews stores the real display size.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 800;
	public static int picWidth = 480;
	public static int picHeight = 800;
	/**
	 * Base of every server URL, including those ShareUtils derives, so a change here reaches
	 * ShareUtils' paths only the next time ShareUtils.prepare runs.
	 */
	public static String serverUrl = "http://localhost:8080";

	static {
		// Runs at class load so the paths are set before any other code reads them.
		initDirs();
	}

	/** The folders under external storage's hxcamera; WeChat may open the app before ShowPics. */
	public static void initDirs() {
		dataDir = new File(Environment.getExternalStorageDirectory(), "hxcamera").getPath();
		picDir = dataDir + "/pic";
		voiceDir = dataDir + "/voice";
		thumbDir = dataDir + "/thumb";
		photoDir = dataDir + "/photo";
		cameraNavPath = dataDir + "/camera";
		shareNavPath = dataDir + "/share";
	}

	/** Splits on the literal separator, keeping trailing empty fields; "" gives no field. */
	public static String[] split(String s, String sep) {
		if (s == null) {
			return null;
		}
		// Pattern.quote is needed because "|" and "^" are regex metacharacters; e.g. "a|b|" split
		// on "|" gives "a", "b" and "". The empty string is special-cased because String.split
		// would return one empty field.
		return s.isEmpty() ? new String[0] : s.split(Pattern.quote(sep), -1);
	}

	public static void copyFile(String srcDir, String dstDir, String name) {
		File src = new File(srcDir, name);
		// A missing source is a silent no-op, so callers cannot tell it from a copy.
		if (!src.exists()) {
			return;
		}
		// Destination folders are made on demand, and an existing file of the same name is
		// replaced.
		new File(dstDir).mkdirs();
		try {
			Files.copy(src.toPath(), new File(dstDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeFile(String dir, String name, String text) {
		new File(dir).mkdirs();
		try {
			// Replaces any earlier content whole; an IOException is only printed, so the caller
			// gets no signal.
			Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteFile(String dir, String name) {
		new File(dir, name).delete();
	}

	public static void showMessage(String text, byte kind, int duration) {
		// Null or empty text shows nothing; duration goes to Toast unchanged, and callers pass 1,
		// Toast.LENGTH_LONG.
		if (text != null && text.length() > 0) {
			Toast.makeText(context, text, duration).show();
		}
	}

	/**
	 * Sends body to url, as a POST, or a GET when body is null. Returns the answer, or null when
	 * the server cannot be reached or does not answer 200.
	 */
	public static byte[] http(String url, byte[] body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Setting doOutput makes HttpURLConnection send a POST; without a body the request
			// stays a GET.
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			// Any status but 200 yields null, the same as a network failure. A 200 with an empty
			// body gives a zero-length array, which callers count as success because it is not
			// null.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** GETs url into file; a failed download leaves no file. */
	public static boolean fetch(String url, File file) {
		// The whole response is held in memory before anything is written.
		byte[] data = http(url, null);
		if (data == null) {
			return false;
		}
		// Parent folders are created so a first download into a new folder works.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			// Deleting the partial file keeps the rule that a failed download leaves nothing
			// behind.
			file.delete();
			return false;
		}
	}

	/**
	 * On a background thread, GETs serverUrl/serverDir/name into file, or into path/name when file
	 * is null, then sends handler message what with arg1 = arg, arg2 = 1 on success and obj = name.
	 * False when offline, as nothing was started.
	 */
	public static boolean download(String path, String serverDir, final String name, final Handler handler,
			int kind, File file, int offset, final int arg, final int what, boolean withDialog,
			String x, int y, String z) {
		// Checks connectivity first, so an offline caller gets false at once instead of a later
		// failure message.
		if (NetworkUtil.getNetworkType(context) == -1) {
			return false;
		}
		final File target = file != null ? file : new File(path, name);
		// The name is percent-encoded; e.g. name "a b.jpg" with serverDir "pic" gives serverUrl +
		// "/pic/a%20b.jpg".
		final String url = serverUrl + "/" + serverDir + "/" + Uri.encode(name);
		new Thread() {
			@Override
			public void run() {
				boolean ok = fetch(url, target);
				// Sent from the worker thread, so the message runs on the handler's own looper;
				// PicsHandler reads success from arg2.
				handler.obtainMessage(what, arg, ok ? 1 : 0, name).sendToTarget();
			}
		}.start();
		return true;
	}
}
