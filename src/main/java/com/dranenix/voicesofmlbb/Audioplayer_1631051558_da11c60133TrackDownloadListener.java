/*
 * Holds one track for the owner activity. A successful result goes to showTrackInfo together with
 * that track, and an error can only ever change lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

// Passes a finished download on to the activity and remembers the URL of a failed one
final class Audioplayer_1631051558_da11c60133TrackDownloadListener implements Downloader.DownloadListener { final Audioplayer_1631051558_da11c60133 owner;
	final AudioItem track;
	
	Audioplayer_1631051558_da11c60133TrackDownloadListener(Audioplayer_1631051558_da11c60133 activity, AudioItem audioitem) {
		this.owner = activity;
		this.track = audioitem;
	}
	
	@Override
	public final void onResult(DownloadResult results)
	{
		owner.showTrackInfo(track, results);
	}
	
	/**
	 * -1 and -3 are Downloader.ERROR_CONNECTION and ERROR_UNREADABLE, so an HTTP status code from
	 * a server that refused the request is ignored here.
	 */
	@Override
	public final void onError(String downloadUrl, int code)
	{
		// Only codes -3 and -1 record the URL. Any other code leaves lastErrorHtml as it was.
		if (code == -3 || code == -1)
			owner.lastErrorHtml = downloadUrl;
	}
}
