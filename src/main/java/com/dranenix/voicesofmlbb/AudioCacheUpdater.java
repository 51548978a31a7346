/*
 * Handles only ACTION_SET_DOWNLOADED requests on the worker thread. The target is the registered
 * map when there is one, so the change is also seen by whoever holds that map in memory. Otherwise
 * a separate map is read from the file, or starts empty when there is no file. The entry's path,
 * downloaded flag and DOWNLOADED state are set, and then the whole map is written back.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Records a finished download (KEY saved at PATH) in the cache file AUDIO_CACHE_FILENAME that is
 * not the one AudioCacheService has in use: the map registered under that name, else the one read
 * from the file, is updated and written back. Reports SAVED, CANCELLED or ERROR as a local
 * broadcast that carries the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String ACTION_SET_DOWNLOADED = "com.dranenix.voicesofmlbb.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.dranenix.voicesofmlbb.AudioCacheUpdater.broadcast.";
	static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions return before any broadcast is sent, so their senders get no reply.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.KEY");
		String path = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.PATH");
		String event;
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				// Read errors other than a missing file go to the outer catch, so a file that
				// fails to read is not overwritten.
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null);
				try (InputStream in = openFileInput(filename)) {
					cache.readFrom(in);
				} catch (FileNotFoundException e) {
					// No file yet: the entry starts a new one.
				}
			}
			// setState comes last, so any status listener on a registered map is told only after
			// the path and flag are set. A new key can evict the map's oldest entry and delete its
			// file.
			cache.setPath(key, path);
			cache.setDownloaded(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The write is inside the outer try, so a failed write reports CANCELLED or ERROR and
			// never SAVED.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.writeTo(out);
			}
			event = "SAVED";
		} catch (InterruptedIOException e) {
			event = "CANCELLED";
		} catch (IOException e) {
			event = "ERROR";
		}
		Intent result = new Intent(BROADCAST + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
