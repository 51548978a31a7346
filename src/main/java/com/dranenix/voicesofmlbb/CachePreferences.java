/*
 * Static accessors for the cache settings and the storage state. They are backed by an application
 * Context that init stores. Until init runs, both boolean settings return their default of true
 * and the cache directory is "", so calls made earlier still return a value instead of failing.
 */
package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The cache settings, read from the app's default shared preferences. AudioCacheService hands
 * over the context when it is created.
 */
public final class CachePreferences {

	private static Context context;

	private CachePreferences() {
	}

	static void init(Context ctx) {
		// The application context is kept instead of the caller's, so the static field does not
		// hold on to a shorter-lived component.
		context = ctx.getApplicationContext();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		if (context == null) {
			return defaultValue;
		}
		// The preferences are read again on every call, so a setting changed elsewhere is seen at
		// once.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, defaultValue);
	}

	/** Downloaded files are kept and played from the cache. */
	public static boolean isCacheEnabled() {
		return getBoolean("cache_enabled", true);
	}

	/** Queued downloads are started again when the list is refreshed. */
	public static boolean isAutoDownloadEnabled() {
		return getBoolean("auto_download", true);
	}

	/** The external storage that holds the cache directory is mounted and writable. */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The folder downloads go to, "" before AudioCacheService is created or without storage. */
	static String getCacheDirectory() {
		if (context == null) {
			return "";
		}
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir gives null when external storage is unavailable, and the result is
		// then "". The "audio" subfolder is only named here, not created.
		return dir != null ? new File(dir, "audio").getAbsolutePath() : "";
	}
}
