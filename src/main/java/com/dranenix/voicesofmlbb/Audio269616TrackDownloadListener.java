/*
 * Download callback for one item. onResult forwards the result and the captured item to
 * owner.showTrackInfo, and onError changes nothing but lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269616TrackDownloadListener implements Downloader.DownloadListener {

	final Audio269616 owner;
	final AudioItem item;

	Audio269616TrackDownloadListener(Audio269616 audio269614, AudioItem audioitem) {
		owner = audio269614;
		item = audioitem;
	}


	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 keep the text in lastErrorHtml. Other errors are dropped.
		if (status == -3 || status == -1) {
			owner.lastErrorHtml = url;
		}
	}

	@Override
	public final void onResult(DownloadResult dr) {
		owner.showTrackInfo(item, dr);
	}
}
