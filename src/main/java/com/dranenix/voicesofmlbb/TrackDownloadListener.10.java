package com.dranenix.voicesofmlbb;

/**
 * Every download result goes to the owner, while status changes other than -3 and -1 are dropped.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio451223 owner;
	final AudioItem item;
	
	TrackDownloadListener(Audio451223 context, AudioItem item) {
		this.owner = context;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.onTrackDownloaded(item, result);
	}

	@Override
	public final void onStatusChanged(String errorHtml, int status) {
		// Only the statuses -3 and -1 keep their message
		if (status == -3 || status == -1)
			owner.lastErrorHtml = errorHtml;
	}

}
