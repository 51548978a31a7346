/*
 * Stand-in for the outside ad service, so the screens run without it: no ads are fetched or shown,
 * and the ad layouts stay empty.
 */
package com.dranenix.voicesofmlbb;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would load a banner into the layout; shows nothing.
	 */
	public static void loadBanner(Activity activity, ViewGroup adLayout) {
	}

	/**
	 * Would refresh the ads when a screen comes back; does nothing.
	 */
	public static void refresh() {
	}
}
