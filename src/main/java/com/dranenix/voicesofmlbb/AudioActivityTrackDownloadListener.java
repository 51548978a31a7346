/*
 * Per-item download listener for AudioActivity: onResult hands the item captured at construction
 * and the result to showTrackInfo, while onError can only record its message.
 */
package com.dranenix.voicesofmlbb;

import com.dranenix.voicesofmlbb.Downloader.DownloadListener;

/**
 * Download listener that shows the track info for one item once its download finishes.
 */
final class AudioActivityTrackDownloadListener implements DownloadListener {
	final AudioActivity owner;
	final AudioItem item;
	
	AudioActivityTrackDownloadListener(AudioActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String message, final int resultCode) {
		// Only result codes -3 and -1 keep the message, as lastErrorHtml; other errors are dropped.
		if (resultCode == -3
				|| resultCode == -1) {
			// This owner's field is lastErrorHtml, not lastBadHtml as in the other owners; a later
			// qualifying error overwrites it.
			owner.lastErrorHtml = message;
		}
	}
}
