/*
 * Listener bound to one Audio269567 and one item; onResult passes the result with that item to
 * showTrackInfo, so a late result still belongs to the item it was started for.
 */
package com.dranenix.voicesofmlbb;

final class Audio269567TrackDownloadListener implements Downloader.DownloadListener {

	final Audio269567 owner;
	private final AudioItem item;

	Audio269567TrackDownloadListener(Audio269567 audio269567, AudioItem item) {
		owner = audio269567;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only status codes -3 and -1 keep the response text. Every other error code is ignored.
	 */
	@Override
	public final void onError(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
