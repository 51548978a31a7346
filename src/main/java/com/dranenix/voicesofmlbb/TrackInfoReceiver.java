package com.dranenix.voicesofmlbb;

final class TrackInfoReceiver implements TrackInfoCallback
{
	final Audio269623 activity;
	final AudioItem item;
	
	TrackInfoReceiver(Audio269623 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio269623.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with the item's title and description and a
		// blank artist, album and year.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio269623.bindTrackInfoViews(activity);
		activity.trackInfoShowing = true;
		// Runs after the views are bound and before showDialog(2).
		Audio269623.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
