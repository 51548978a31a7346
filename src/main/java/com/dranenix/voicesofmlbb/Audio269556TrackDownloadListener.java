package com.dranenix.voicesofmlbb;

final class Audio269556TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio269556 this$0;
	
	final AudioItem val$item;

	Audio269556TrackDownloadListener(Audio269556 audio, AudioItem audioitem) {
		super();
		this.this$0 = audio;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult content) {
		this$0.showTrackInfo(val$item, content);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastErrorHtml. Other codes are dropped.
		if (i == -3 || i == -1)
			this$0.lastErrorHtml = s;
	}
}
