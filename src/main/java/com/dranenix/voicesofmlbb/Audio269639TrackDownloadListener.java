/*
 * Forwards one Downloader outcome to Audio269639 for the item given at construction. On this
 * screen a result goes to showTrackInfoDialog with that item rather than to a showTrackInfo
 * method.
 */
package com.dranenix.voicesofmlbb;

final class Audio269639TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269639 audio;
	final AudioItem item;

	Audio269639TrackDownloadListener(Audio269639 _audio, AudioItem audioItem) {
		audio = _audio;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		audio.showTrackInfoDialog(item, downloadResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = url;
		}
	}
}
