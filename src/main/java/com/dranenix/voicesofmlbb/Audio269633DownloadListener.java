package com.dranenix.voicesofmlbb;

final class Audio269633DownloadListener implements Downloader.DownloadListener {
	final Audio269633 owner;
	final AudioItem item;
	Audio269633DownloadListener(Audio269633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String pageHtml, int code) {
		// the page is kept only for the codes -3 and -1
		if (code == -3
			|| code == -1) {

			// Any other code leaves lastErrorHtml unchanged.
			owner.lastErrorHtml = pageHtml;
		}
	}
}
