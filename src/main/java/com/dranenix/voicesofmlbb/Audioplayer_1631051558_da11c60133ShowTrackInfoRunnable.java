package com.dranenix.voicesofmlbb;

// Shows the track info dialog with only the track's own data
final class Audioplayer_1631051558_da11c60133ShowTrackInfoRunnable
	implements Runnable
{
	
	final Audioplayer_1631051558_da11c60133 this$0;
	final AudioItem val$track;
	
	Audioplayer_1631051558_da11c60133ShowTrackInfoRunnable(Audioplayer_1631051558_da11c60133 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$track = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoad();
		// Unlike the callback path, prepareTrackInfoDialog runs here before the fields are filled.
		this$0.prepareTrackInfoDialog();
		// Everything except title and path is cleared, so nothing from an earlier track is shown.
		this$0.trackInfoTitle = val$track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.uri;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
