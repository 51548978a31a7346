/*
 * Passes download outcomes to the activity: a result goes to showTrackInfo along with the item,
 * and error codes -3 and -1 store the URL in lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

import com.dranenix.voicesofmlbb.Downloader.DownloadListener;

// Adapts DownloadListener onto an Audio Activity.
final class AudioListenerAdapter implements DownloadListener {
	final Audio269632 audio;
	final AudioItem item;

	AudioListenerAdapter(final Audio269632 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult downloadResult) {
		audio.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(final String url,
			final int errorCode) {
		// All other error codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}
}
