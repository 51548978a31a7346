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
	public final void onError(String pageHtml, int position) {
		// the page is kept only for the codes -3 and -1
		if (position == -3
			|| position == -1) {

			// Any other position leaves lastErrorHtml unchanged.
			owner.lastErrorHtml = pageHtml;
		}
	}
}
