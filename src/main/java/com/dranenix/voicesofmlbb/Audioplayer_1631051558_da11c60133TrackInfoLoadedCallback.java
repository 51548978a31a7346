package com.dranenix.voicesofmlbb;

// Fills in the track info dialog from the received track info
final class Audioplayer_1631051558_da11c60133TrackInfoLoadedCallback implements TrackInfoCallback { final Audioplayer_1631051558_da11c60133 this$0;
	final AudioItem val$track;
	
	Audioplayer_1631051558_da11c60133TrackInfoLoadedCallback(Audioplayer_1631051558_da11c60133 activity, AudioItem audioitem) {
		this$0 = activity;
		val$track = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoad();
		this$0.trackInfoTitle = val$track.title;
		// Without received info, artist, album and year become empty strings, so no values from an
		// earlier track remain.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.uri;
		this$0.refreshTrackInfoViews();
		// The ready flag is set only after every field has been filled and before dialog 2 is
		// shown.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
