/*
 * Hands one download's outcome back to the owner. A result goes to showTrackInfo with the item
 * captured at construction, and an error can only change lastErrorHtml, never the dialog.
 */
package com.dranenix.voicesofmlbb;

final class Audio461391TrackDownloadListener implements Downloader.DownloadListener {

	final Audio461391 owner;
	final AudioItem item;
	
	Audio461391TrackDownloadListener(Audio461391 audio461391, AudioItem item) {
		this.owner = audio461391;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int httpResponseCode) {
		// Only these two codes record the url in lastErrorHtml. Every other code is ignored here.
		if (httpResponseCode == -3 || httpResponseCode == -1) {
			this.owner.lastErrorHtml = url;
		}
	}

}
