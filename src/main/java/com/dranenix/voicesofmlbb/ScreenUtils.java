/*
 * Static helpers that read orientation and width from the context's current resources, so both
 * follow a rotation.
 */
package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts the grid controls size themselves by.
 */
public final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * Returns <code>true</code> when the screen is in portrait orientation.
	 */
	public static boolean isPortrait(Context context) {
		// Square and undefined orientations count as not portrait.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Returns the width of the screen in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
