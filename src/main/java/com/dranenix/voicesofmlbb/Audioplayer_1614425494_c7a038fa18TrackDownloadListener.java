/*
 * Download callback for one item: a completed download is forwarded to the player's showTrackInfo,
 * and a failure is either recorded in lastErrorHtml or ignored, depending on its code; no dialog
 * or toast is shown here.
 */
package com.dranenix.voicesofmlbb;

/**
 * Receives the download result for an audio item.
 */
final class Audioplayer_1614425494_c7a038fa18TrackDownloadListener implements Downloader.DownloadListener {

	/**
	 * Initializes a new instance of the
	 * Audioplayer_1614425494_c7a038fa18TrackDownloadListener class.
	 * 
	 * @param audioplayer
	 *            the Audioplayer object used in download callback
	 * @param audio
	 *            the AudioItem used in download callback
	 */
	Audioplayer_1614425494_c7a038fa18TrackDownloadListener(Audioplayer_1614425494_c7a038fa18 audioplayer,
			AudioItem audio) {
		// The player and item stay fixed for the listener's lifetime, since both fields are final.
		audioPlayer = audioplayer;
		item = audio;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// A successful download is handed back to the player together with the item it belongs to.
		audioPlayer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// keep the url only for these two error codes
		if ((code == -3) ||
			(code == -1)) {
			// Only code codes -3 and -1 record the url. Any other code leaves the earlier
			// lastErrorHtml unchanged.
			audioPlayer.lastErrorHtml = url;
		}
	}
	
	/**
	 * Stores AudioPlayer object used in download callback.
	 */
	final Audioplayer_1614425494_c7a038fa18 audioPlayer;

	/**
	 * Stores AudioItem used in download callback.
	 */
	final AudioItem item;

}
