/*
 * Listener bound to one Audio269579 and one item; a result goes to showTrackInfo with that item.
 * The error path never shows anything to the user; at most it updates lastHtml.
 */
package com.dranenix.voicesofmlbb;

/** Passes the download result for an audio item to the activity */
final class Audio269579TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269579 activity;
	final AudioItem audioItem;
	
	Audio269579TrackDownloadListener(Audio269579 audio, AudioItem item) {
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		activity.showTrackInfo(audioItem, downloadResult);
	}

	@Override
	public final void onError(String html, int httpStatus) {
		// The html is kept only for status codes -3 and -1; any other code leaves lastHtml
		// unchanged.
		if (httpStatus == -3 || httpStatus == -1) {
			activity.lastHtml = html;
		}
	}
	
}
