/*
 * Bridges one download back to the owner. A result is passed to showTrackInfo with the item
 * captured at construction, and an error with code -3 or -1 stores its string in lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download callback bound to one audio item; the result is handed back to the owner.
 */
final class Audio454012TrackDownloadListener implements Downloader.DownloadListener {

	final AudioItem item;

	Audio454012TrackDownloadListener(Audio454012 maudio454012, AudioItem audioitem) {
		owner = maudio454012;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two error codes keep the message on the owner; other errors are ignored here.
		if (code == -3 || code == -1)
			owner.lastErrorHtml = url;
	}

	final Audio454012 owner;
}
