/*
 * Handles save requests one at a time on the IntentService worker thread. The map currently
 * registered under the requested name is written to the app's private file of that name, and the
 * result always goes out as a broadcast. The service stays in the foreground from onCreate until
 * onDestroy.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's file of that
 * name and reports SAVED, CANCELLED (no map registered) or ERROR as a local broadcast that carries
 * the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.dranenix.voicesofmlbb.AudioCacheSaver.broadcast.";
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The ongoing notification with NOTIFICATION_ID 2 is shown before any request runs;
		// onDestroy removes it with stopForeground(true).
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String event;
		if (cache == null) {
			event = "CANCELLED";
		} else {
			// MODE_PRIVATE replaces the file's old content rather than appending to it.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.writeTo(out);
				event = "SAVED";
			} catch (InterruptedIOException e) {
				event = "CANCELLED";
			} catch (IOException e) {
				event = "ERROR";
			}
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
