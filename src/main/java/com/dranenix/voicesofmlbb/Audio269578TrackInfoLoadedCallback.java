package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields from a lookup and shows dialog 2. Without info, artist, album and
 * year become empty strings.
 */
final class Audio269578TrackInfoLoadedCallback implements TrackInfoCallback
{

	final Audio269578 this$0;
	final AudioItem val$audioItem;

	Audio269578TrackInfoLoadedCallback(Audio269578 audio, AudioItem audioItem)
	{
		this.this$0 = audio;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.finishTrackInfoLoad();
		// Title and description always come from the item itself, not from the looked-up info.
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		// Called after showingTrackInfo is set, unlike the runnable that shows the item alone.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
