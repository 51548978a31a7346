package com.dranenix.voicesofmlbb;

final class Audioplayer_1614425646_644784b8c4TrackInfoLoadedCallback
	implements com.dranenix.voicesofmlbb.TrackInfoCallback
{

	final AudioItem val$a;
	final Audioplayer_1614425646_644784b8c4 this$0;

	Audioplayer_1614425646_644784b8c4TrackInfoLoadedCallback(Audioplayer_1614425646_644784b8c4 audioplayer_1614425646_644784b8c4, AudioItem audioitem)
	{
		this$0 = audioplayer_1614425646_644784b8c4;
		val$a = audioitem;
	}

	/**
	 * Fills the track fields from the returned metadata, or blanks artist, album and year when
	 * none came back. The comment is always cleared, and dialog 3 is removed before dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoad();
		this$0.trackInfoTitle = val$a.title;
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
		this$0.trackInfoDescription = val$a.uri;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
