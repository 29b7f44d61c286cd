/*
 * Stands in for a device launch, then reports what the user would first see. The server, the
 * clock, the permissions and the network are set before the activity is built, because the
 * launched screen may reach for any of them during setup. After setup, print walks the decor view
 * and lists shown text views by id, marking buttons. Any activity the screen started is reported
 * last.
 */
package com.tortarix.hxcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tortarix.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import stubs.StubServer;

/**
 * The start (not a test): Robolectric is the app's host here. This does the host's part: starts
 * the server stand-in over target/server, connects the network, grants what the manifest asks,
 * sets the clock to now, launches the manifest's LAUNCHER activity and prints its first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The folder must exist, because the server resolves every stored and served path under
		// it.
		File dir = new File("target/server");
		dir.mkdirs();
		// Port 0 lets the system choose a free port; url() reads the bound one back, so serverUrl
		// is set after construction and before launch.
		StubServer server = new StubServer(0, dir, 0);
		AppState.serverUrl = server.url();
		// The shadow clock is otherwise separate from the host's, so copying the host time gives
		// time-stamped names and retain-day checks real values.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without a connected network the app refuses server work, as the offline upload test
		// shows.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

		// The activity class comes from the manifest's launcher intent rather than being named, so
		// the printout follows whatever the manifest declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("== " + main.getSimpleName() + " (server " + server.url() + ")");
		print(activity, activity.getWindow().getDecorView());
		// Only the first started intent is reported, for example the name screen a first start
		// opens.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("opens: " + next.getComponent().getShortClassName());
		}
		server.stop();
	}

	/**
	 * Depth-first walk in child order. isShown also checks ancestors, so nothing under a hidden
	 * group prints. Views without an id print with an empty name.
	 */
	private static void print(Activity activity, View view) {
		if (view.isShown() && view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			String name = view.getId() == View.NO_ID ? "" : activity.getResources().getResourceEntryName(view.getId());
			System.out.println((view instanceof Button ? "button " : "title ") + name + (text.isEmpty() ? "" : ": " + text));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(activity, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
