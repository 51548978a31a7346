/*
 * Download callback bound to one Audio269618 and one item: onResult hands both to showTrackInfo,
 * and onError may only set lastErrorPage.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes download results for one track item back to the activity.
 */
final class Audio269618TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269618 activity;
	final AudioItem trackDownloadListenerTrackItem;

	Audio269618TrackDownloadListener(Audio269618 activity, AudioItem item) {
		this.activity = activity;
		this.trackDownloadListenerTrackItem = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the error page; other codes leave lastErrorPage unchanged.
		if (code == -3 || code == -1) {
			activity.lastErrorPage = url;
		}
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		// Passes the item fixed at construction, so the result is shown for the item captured when
		// the listener was built.
		activity.showTrackInfo(trackDownloadListenerTrackItem, downloadResult);
	}
}
