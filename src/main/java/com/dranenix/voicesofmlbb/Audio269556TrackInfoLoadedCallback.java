package com.dranenix.voicesofmlbb;

/**
 * Fills the track-info fields from the lookup result, clearing them when it is null, and then
 * shows dialog 2. Title and description always come from the item.
 */
final class Audio269556TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio269556 this$0;
	
	final AudioItem val$item;

	Audio269556TrackInfoLoadedCallback(Audio269556 audio, AudioItem audioitem) {
		super();
		this.this$0 = audio;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoad();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast is cleared on both paths.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
