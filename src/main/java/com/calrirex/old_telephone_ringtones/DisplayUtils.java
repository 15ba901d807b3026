package com.calrirex.old_telephone_ringtones;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for the layouts: an adaptive layout is one for a screen at least 600dp across at
 * its narrowest, a tablet's.
 */
public class DisplayUtils {
	static boolean isAdaptiveLayout(final Context context) {
		final Configuration configuration = context.getResources().getConfiguration();
		return configuration.smallestScreenWidthDp >= 600;
	}

	static int getScreenWidth(final Context context) {
		// Pixels, not dp, and the current width, so it changes as the screen rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
