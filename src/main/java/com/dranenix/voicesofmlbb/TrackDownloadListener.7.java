package com.dranenix.voicesofmlbb;

/**
 * Passes download results for one track item back to the activity.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269618 activity;
	final AudioItem trackDownloadListenerTrackItem;

	TrackDownloadListener(Audio269618 activity, AudioItem item) {
		this.activity = activity;
		this.trackDownloadListenerTrackItem = item;
	}

	@Override
	public final void onStatus(String errorpage, int downloadable) {
		// Only codes -3 and -1 store the error page; other codes leave lastErrorPage unchanged.
		if (downloadable == -3 || downloadable == -1) {
			activity.lastErrorPage = errorpage;
		}
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		activity.onTrackInfo(trackDownloadListenerTrackItem, downloadResult);
	}
}
