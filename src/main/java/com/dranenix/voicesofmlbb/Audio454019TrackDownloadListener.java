/*
 * Passes one download's outcome back to the owner. onResult hands the result and the item captured
 * at construction to showTrackInfo, while onError only touches lastBadHtml and never reaches
 * showTrackInfo.
 */
package com.dranenix.voicesofmlbb;

/** Listener that shows the downloaded track info for an item. */
final class Audio454019TrackDownloadListener implements Downloader.DownloadListener { final Audio454019 owner;
	final AudioItem item;

	Audio454019TrackDownloadListener(Audio454019 owner, AudioItem trackInfo) {
		this.owner = owner;
		this.item = trackInfo;
		}

		@Override
		public final void onResult(DownloadResult result) {
			this.owner.showTrackInfo(this.item, result);
		}

		@Override
		public final void onError(String url, int code) {
			// Only error codes -3 and -1 store the message in lastBadHtml; all other codes are
			// ignored.
			if ((code == -3) || (code == -1)) {
				this.owner.lastBadHtml = url;
			}
		}
	}
