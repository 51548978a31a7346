/*
 * Download callback for one item on Audio269621. A result is forwarded with the captured item to
 * showTrackInfo, and an error can only set lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269621TrackDownloadListener implements Downloader.DownloadListener {

	private final Audio269621 audio;
	private final AudioItem item;

	Audio269621TrackDownloadListener(Audio269621 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String errorHtml, int errorCode) {
		// Only these two codes keep the error HTML on audio; any other code is dropped.
		if ((errorCode == -3) || (errorCode == -1))
			audio.lastErrorHtml = errorHtml;
	}

	@Override
	public final void onResult(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}
}
