package com.dranenix.voicesofmlbb;

final class Audio269616$16 implements TrackInfoCallback {

	final Audio269616 owner;
	final AudioItem item;

	Audio269616$16(Audio269616 Audio269616, AudioItem audioitem) {
		owner = Audio269616;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackTitle = item.title;
		// A null trackinfo still shows the dialog. Artist, album and year are blanked so values
		// from an earlier track do not remain.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
