package com.dranenix.voicesofmlbb;

final class Audioplayer_1614425646_644784b8c4ShowTrackInfoRunnable
	implements Runnable
{

	final AudioItem val$a;
	final Audioplayer_1614425646_644784b8c4 this$0;

	Audioplayer_1614425646_644784b8c4ShowTrackInfoRunnable(Audioplayer_1614425646_644784b8c4 audioplayer_1614425646_644784b8c4, AudioItem audioitem)
	{
		this$0 = audioplayer_1614425646_644784b8c4;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoad();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.uri;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
