package com.dranenix.voicesofmlbb;

final class TrackDownloadListener implements  
TrackDownloader.DownloadListener {
	final Audio269608 activity;
	final AudioItem item;

	TrackDownloadListener(
			final Audio269608  activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.onTrackDownloaded(this.item, result);
	}

	@Override
	public final void onStatus(String url, int statusCode) {
		// Only codes -3 and -1 record the URL in lastBadHtml; all other codes are ignored.
		if (statusCode == -3
				|| statusCode == -1) {
			activity.lastBadHtml = url;
		}
	}
}
