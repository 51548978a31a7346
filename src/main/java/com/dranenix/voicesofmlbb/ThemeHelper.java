/*
 * Static lookups against the context's theme and application info; neither keeps any state.
 */
package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads the app's theme: its color, and the name the screens fall back to in their
 * "listening to" text when no track can be named.
 */
public final class ThemeHelper {

	private ThemeHelper() {
	}

	/**
	 * Returns the theme's primary color (the color of the screens' toolbar), or -1 when the theme
	 * has none.
	 */
	public static int getThemeColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
		// Index 0 is the only attribute requested. The TypedArray must be recycled after use, so
		// the value is read out first.
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	/**
	 * Returns the name shown for the theme with the given color: the app's own label, which is the
	 * same for every color of its theme.
	 */
	public static String getThemeName(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
