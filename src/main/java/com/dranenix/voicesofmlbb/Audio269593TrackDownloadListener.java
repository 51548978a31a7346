/*
 * Forwards each download result for one AudioItem to showTrackInfo on the Audio269593, with that
 * item. An error can only change lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269593TrackDownloadListener
implements Downloader.DownloadListener {
	final Audio269593 owner;
	/**
	 * The track that every result is reported for.
	 */
	final AudioItem item;
	
	Audio269593TrackDownloadListener(Audio269593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message on owner; other codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = message;
		}
	}
}
