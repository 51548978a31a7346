package com.dranenix.voicesofmlbb;

final class TrackDownloadListener
implements Downloader.DownloadListener {
	final Audio269593 owner;
	final AudioItem item;
	
	TrackDownloadListener(Audio269593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		Audio269593.access$2700(owner, item, result);
	}
	
	@Override
	public final void onError(String message, int unableToConnect) {
		// Only codes -3 and -1 keep the message on owner; other codes are ignored.
		if (unableToConnect == -3 || unableToConnect == -1) {
			owner.downloadErrorMessage = message;
		}
	}
}
