/*
 * Passes a download's result for one AudioItem to the activity's showTrackInfo, and keeps some
 * error messages in lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
	private final Audio521662 activity;
	
	private final AudioItem item;
	
	AudioItemDownloadListener(Audio521662 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onError(String message, int statusCode) {
		// Only codes -3 and -1 store the message; other errors are dropped.
		if (statusCode == -3 || statusCode == -1) {
			this.activity.lastErrorHtml = message;
		}
	}
}
