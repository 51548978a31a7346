/*
 * Bound to one Audio451223 and one AudioItem. A result is passed to showTrackInfo together with
 * that item, and a kept error message is stored in lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Every download result goes to the owner, while status changes other than -3 and -1 are dropped.
 */
final class Audio451223TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio451223 owner;
	final AudioItem item;
	
	Audio451223TrackDownloadListener(Audio451223 context, AudioItem item) {
		this.owner = context;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorHtml, int status) {
		// Only the statuses -3 and -1 keep their message
		if (status == -3 || status == -1)
			owner.lastErrorHtml = errorHtml;
	}

}
