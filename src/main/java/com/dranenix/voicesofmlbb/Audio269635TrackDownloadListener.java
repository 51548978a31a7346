/*
 * Hands one Downloader outcome to Audio269635 for the item fixed at construction. Results go to
 * showTrackInfo together with that item, and errors do no more than update lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269635TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269635 owner;
	final AudioItem item;
	Audio269635TrackDownloadListener(Audio269635 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String result, int code) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
		if ((code == -3) || (code == -1)) owner.lastBadHtml = result;
	}
}
