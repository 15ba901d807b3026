package com.calrirex.old_telephone_ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network now. AudioCacheService hands it the
 * application context when it is created.
 */
public class ConnectivityChecker {
	static Context context;

	public static boolean isOnline() {
		// context must be set first; until then this throws NullPointerException.
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}
