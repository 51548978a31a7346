/*
 * Connects one Downloader request to Audio269640 for the item given at construction. Results go to
 * showTrackInfo with that item. On this screen the error text is kept in a field named
 * lastStatusHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269640TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269640 outer;
	final AudioItem item;

	Audio269640TrackDownloadListener(Audio269640 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message in lastStatusHtml. Any other code is
		// dropped.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastStatusHtml = message;
		}

	}
}
