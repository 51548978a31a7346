package com.dranenix.voicesofmlbb;

/**
 * Passes the download result of an audio item on to the player activity.
 */
final class AudioPlayerItemListener implements Downloader.DownloadListener {

	/**
	 * The listener keeps the owner activity and writes its error message field directly.
	 */
	final Audioplayer_1620050465_d07dbc4743 owner;

	/**
	 * Audio item submitted with request.
	 */
	final AudioItem item;

	AudioPlayerItemListener(Audioplayer_1620050465_d07dbc4743 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {

		owner.showTrackInfo(item, downloadResult);

	}

	/**
	 * Remembers the message for the error codes -3 and -1.
	 * @param status the error message
	 * @param code the error code
	 */
	@Override
	public final void onError(String status, int code) {

		// Only codes -3 and -1 store the message on the owner. Every other code is ignored,
		// leaving any earlier message in place.
		if (code == -3) {
			owner.lastErrorHtml = status;
		} else if (code == -1) {
			owner.lastErrorHtml = status;
		}
	}
}
