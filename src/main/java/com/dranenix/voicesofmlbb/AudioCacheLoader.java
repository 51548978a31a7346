/*
 * Runs each load request on the IntentService worker thread, one at a time. A fresh map sized to
 * the default capacity is filled from the file, and it is registered only when the whole read
 * succeeds. The outcome always goes out as a broadcast.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the cache map saved in the app's file FILENAME, registers it with AudioCacheService under
 * that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local broadcast that
 * carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.dranenix.voicesofmlbb.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.FILENAME");
		String event;
		// The map has no delete listener, so entries it drops past capacity delete their files
		// without telling anyone.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null);
		try (InputStream in = openFileInput(filename)) {
			cache.readFrom(in);
			AudioCacheService.registerCache(filename, cache);
			event = "LOADED";
		} catch (FileNotFoundException e) {
			event = "FILE_NOT_FOUND";
		} catch (InterruptedIOException e) {
			event = "CANCELLED";
		} catch (IOException e) {
			event = "ERROR";
		}
		Intent result = new Intent(BROADCAST + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers tell which file this result is about.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
