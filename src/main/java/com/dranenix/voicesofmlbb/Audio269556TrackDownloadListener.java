/*
 * Listener bound to one owner and one item: a finished download goes to owner.showTrackInfo
 * together with that item, while errors only record text in the owner's lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269556TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio269556 owner;
	
	final AudioItem item;

	Audio269556TrackDownloadListener(Audio269556 audio, AudioItem audioitem) {
		super();
		this.owner = audio;
		this.item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult content) {
		owner.showTrackInfo(item, content);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the message in lastErrorHtml. Other codes are dropped.
		if (code == -3 || code == -1)
			owner.lastErrorHtml = url;
	}
}
