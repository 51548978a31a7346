/*
 * Listener tied to one owner and one AudioItem. A download result goes to owner.showTrackInfo
 * together with that item, while an error can only leave its text in the owner's lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener for one item that passes the result to showTrackInfo.
 */
final class Audioplayer_1614426048_bc8562f499TrackDownloadListener implements
		Downloader.DownloadListener {
	final Audioplayer_1614426048_bc8562f499 owner;
	final AudioItem item;

	Audioplayer_1614426048_bc8562f499TrackDownloadListener(
			Audioplayer_1614426048_bc8562f499 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// The item comes from the constructor, so each result is matched to the item this listener
		// was made for.
		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String resultHtml, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			owner.lastErrorHtml = resultHtml;
	}
}
