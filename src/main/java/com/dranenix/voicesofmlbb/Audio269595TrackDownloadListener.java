/*
 * Ties a download to one AudioItem on an Audio269595. Every result is passed to showTrackInfo with
 * that item, and onError only ever writes lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269595TrackDownloadListener implements Downloader.DownloadListener {

	Audio269595TrackDownloadListener(final Audio269595 audio_269595, AudioItem audioItem) {
		this.owner = audio_269595;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// The result is forwarded as is, with no check made here.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the owner. All other error codes are
		// ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	private final AudioItem item;
	private final Audio269595 owner;
}
