package com.dranenix.voicesofmlbb;

final class Audioplayer_1614425646_644784b8c4$17
	implements Runnable
{

	final AudioItem val$a;
	final Audioplayer_1614425646_644784b8c4 this$0;

	Audioplayer_1614425646_644784b8c4$17(Audioplayer_1614425646_644784b8c4 audioplayer_1614425646_644784b8c4, AudioItem audioitem)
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
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackPath = val$a.uri;
		this$0.refreshTrackInfoViews();
		this$0.showTrackInfo = true;
		this$0.showDialog(2);
	}
}
