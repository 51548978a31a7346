/*
 * Listens for one AudioItem's download on an Audio269596 and forwards each result to showTrackInfo
 * with that item. Its error path never touches anything but lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener bound to one item. The completed result goes to showTrackInfo for that item.
 */
final class Audio269596TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269596 outer;
	final AudioItem item;

	Audio269596TrackDownloadListener(Audio269596 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// The result is not inspected here.
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep their message. All other status codes are ignored.
		if (code == -3 || code == -1) {
			this.outer.lastBadHtml = message;
		}
	}
}
