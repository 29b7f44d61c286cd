/*
 * Reports connectivity: AppState.download and ShareUtils.isOffline treat -1 as offline and any
 * other value as connected.
 */
package com.tortarix.hxcamera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/** The active network's type, or -1 when none is connected. */
	public static int getNetworkType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as -1.
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}
