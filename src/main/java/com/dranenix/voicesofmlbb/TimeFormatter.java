/*
 * A single static formatter that turns milliseconds into clock text.
 */
package com.dranenix.voicesofmlbb;

import java.util.Locale;

/**
 * Formats a playback position for the time text.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 75000 gives
	 * "1:15" and 3725000 gives "1:02:05".
	 */
	public static String format(int milliseconds) {
		// Integer division drops the leftover milliseconds, so 59999 gives "0:59" instead of
		// rounding up to a minute.
		int totalSeconds = milliseconds / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		// Hours are never capped: 90000000 ms is 25 hours and formats as "25:00:00".
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
