package com.dranenix.voicesofmlbb;

// Fills in the track info dialog from the received track info
final class Audioplayer_1631051558_da11c60133$17 implements TrackInfoCallback { final Audioplayer_1631051558_da11c60133 this$0;
	final AudioItem val$track;
	
	Audioplayer_1631051558_da11c60133$17(Audioplayer_1631051558_da11c60133 activity, AudioItem audioitem) {
		this$0 = activity;
		val$track = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoad();
		this$0.trackTitle = val$track.title;
		// Without received info, artist, album and year become empty strings, so no values from an
		// earlier track remain.
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$track.uri;
		this$0.refreshTrackInfoViews();
		// The ready flag is set only after every field has been filled and before dialog 2 is
		// shown.
		this$0.trackInfoReady = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
