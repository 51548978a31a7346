/*
 * Ties one download to Audio617808: a result goes to showTrackInfo with the item captured at
 * construction, and onError may only record the HTML.
 */
package com.dranenix.voicesofmlbb;

/**
 * Forwards download results to the activity and keeps the HTML from some failed statuses.
 */
final class Audio617808TrackDownloadListener implements Downloader.DownloadListener {
	final Audio617808 activity;
	final AudioItem item;

	Audio617808TrackDownloadListener(final Audio617808 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, int status) {
		// Only statuses -3 and -1 store the HTML; all other statuses are ignored.
		if (status == -3 || status == -1) {
			// Overwrites any earlier stored HTML; no message is shown on any status.
			activity.lastBadHtml = html;
		}
	}
}
