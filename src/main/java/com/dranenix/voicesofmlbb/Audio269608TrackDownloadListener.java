/*
 * Forwards one item's download outcome to Audio269608. A result goes to showTrackInfo with the
 * captured item, and some errors keep their text in lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269608TrackDownloadListener implements  
Downloader.DownloadListener {
	/**
	 * Both fields are fixed at construction.
	 */
	final Audio269608 activity;
	final AudioItem item;

	Audio269608TrackDownloadListener(
			final Audio269608  activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -3 and -1 record the URL in lastBadHtml; all other codes are ignored.
		if (statusCode == -3
				|| statusCode == -1) {
			activity.lastBadHtml = url;
		}
	}
}
