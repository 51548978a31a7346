/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * asset folder and the sound type from the extras, and setSound copies the asset and registers it.
 * The outcome goes back as a local broadcast that carries the sound type. setSound picks its
 * storage path by SDK level: from Q on, the media store creates the file and the asset is streamed
 * into it; before Q, the file is written to the public directory first and then entered in the
 * media store.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it out of the assets
 * into the shared folder for that kind of sound, adds it to the media store and makes it the
 * default. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is nothing to set, and no broadcast is sent.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to the ringtone, and the same value is echoed in the result
		// broadcast.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			setSound(item, folder, ringtoneType);
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			e.printStackTrace();
			result = new Intent(BROADCAST_ERROR);
		}
		// Receivers' filters must list CATEGORY_DEFAULT, since an intent filter matches only when
		// it contains every category of the intent.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
		// Only tracks shipped in the assets have bytes to copy. A missing item or uri is reported
		// the same way, as an IOException.
		if (item == null || !item.isAsset() || item.uri == null) {
			throw new IOException("Only asset tracks can be set as a sound");
		}
		// Example: folder "sounds" and uri "hero/line.mp3" read the asset "sounds/hero/line.mp3"
		// and name the file "line.mp3". An empty or null folder reads the uri as it stands.
		String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
		String fileName = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		// Sound pickers show the track title, or the file name when the title is empty.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
		// Exactly one of the three flags is true for the three known types. Any other type sets
		// all three to false, though getDirectoryName still files it with the ringtones.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri soundUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// scoped storage: the media store makes the file in the shared folder, the track is written into it
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(ringtoneType));
			soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when the media store refuses the row; that is reported as an
			// IOException.
			if (soundUri == null) {
				throw new IOException("Unable to add " + fileName + " to the media store");
			}
			// copyAsset closes the stream it is given, which also finishes the write into the
			// media store entry.
			copyAsset(assetPath, getContentResolver().openOutputStream(soundUri));
		} else {
			File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
			// isDirectory is checked first because mkdirs returns false when nothing was created,
			// which would otherwise fail an existing directory.
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Unable to create " + directory);
			}
			File file = new File(directory, fileName);
			// A file of the same name from an earlier call is overwritten.
			copyAsset(assetPath, new FileOutputStream(file));
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			// an entry left from setting the same file before is replaced
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			soundUri = getContentResolver().insert(contentUri, values);
			if (soundUri == null) {
				throw new IOException("Unable to add " + path + " to the media store");
			}
		}
		// In both branches soundUri is the new media store row, and the default for ringtoneType
		// now points at it.
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
	}

	/** Copies the asset into out, which it closes. */
	private void copyAsset(String assetPath, OutputStream out) throws IOException {
		// The outer finally closes out even when opening the asset throws, so a failed open leaves
		// no stream open; the inner finally closes the asset stream.
		try {
			InputStream in = getAssets().open(assetPath);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the asset. Each pass writes only the count bytes
				// just read, so a short final read copies no stale buffer bytes.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}

	private static String getDirectoryName(int ringtoneType) {
		// TYPE_RINGTONE and every other value, TYPE_ALL included, map to the ringtones directory.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static String getMimeType(String fileName) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType != null ? mimeType : "audio/*";
	}
}
