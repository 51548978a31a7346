/*
 * Relays one Downloader outcome to Audio269636 for the track given at construction. A result is
 * forwarded with that track to showTrackInfo without any check here.
 */
package com.dranenix.voicesofmlbb;

final class Audio269636TrackDownloadListener implements Downloader.DownloadListener {
	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.track, result);
	}

	Audio269636TrackDownloadListener(Audio269636 audio, AudioItem item)
	{
		owner = audio;
		track = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the HTML. Other codes are ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}

	final Audio269636 owner;
	final AudioItem track;
}
