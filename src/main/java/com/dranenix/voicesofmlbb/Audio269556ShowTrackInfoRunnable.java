package com.dranenix.voicesofmlbb;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared to empty strings.
 */
final class Audio269556ShowTrackInfoRunnable implements Runnable {
	
	final Audio269556 this$0;
	
	final AudioItem val$item;

	Audio269556ShowTrackInfoRunnable(Audio269556 audio, AudioItem audioitem) {
		super();
		this.this$0 = audio;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoad();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription =
			val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
