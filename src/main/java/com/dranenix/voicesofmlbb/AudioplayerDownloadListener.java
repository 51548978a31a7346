package com.dranenix.voicesofmlbb;

/**
 * Passes download results from Downloader to the audioplayer for one AudioItem.
 */
final class AudioplayerDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1620050568_584c21769e audioplayer;
	final AudioItem audioItem;

	AudioplayerDownloadListener(Audioplayer_1620050568_584c21769e audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.audioItem = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only code codes -3 and -1 record the url as lastErrorHtml; all other codes are
		// ignored.
		if (code == -3 || code == -1) {
			audioplayer.lastErrorHtml = url;
		}
	}

	@Override
	public final void onResult(DownloadResult result) {
		audioplayer.showTrackInfo(audioItem, result);
	}
}
