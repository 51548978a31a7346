/*
 * Static reads of two podcast settings from the default shared preferences, each with a fallback
 * when its key is unset.
 */
package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The podcast settings, read from the app's default shared preferences.
 */
public final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";
	private static final String KEY_PLAYLIST_SERVER = "playlist_server";

	private PodcastPreferences() {
	}

	/**
	 * Returns how remote tracks are played, stored by enum name; STREAM when nothing is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf needs the stored string to be an exact constant name. A string that matches no
		// constant makes it throw IllegalArgumentException instead of falling back to STREAM.
		return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}

	/**
	 * Returns the address of the server that a screen's remote playlists named by a relative
	 * address are read from; "" when none is set.
	 */
	public static String getPlaylistServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYLIST_SERVER, "");
	}
}
