/*
 * Binds a download to one AudioItem on an Audio269599. onResult forwards to showTrackInfo, and
 * onError can only write lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

/**
	 * Download callback for a track
	 *
	 */
	final class Audio269599TrackDownloadListener implements Downloader.DownloadListener {
		final Audio269599 owner;
		/**
		 * The track each result is reported for, fixed by the constructor.
		 */
		private final AudioItem track;
		
		Audio269599TrackDownloadListener(Audio269599 owner, AudioItem track) {
			super();
			this.owner = owner;
			this.track = track;
		}
		
		@Override
		public final void onResult(final DownloadResult result) {
			// Every result is handed to the owner for this track.
			owner.showTrackInfo(track, result);
			return;
		}
		
		@Override
		public final void onError(final String html, final int statusCode) {
			// Only status codes -3 and -1 keep the response body. All other codes are ignored.
			if (statusCode == -3 || statusCode == -1)
				owner.lastBadHtml = html;
		}
	}
