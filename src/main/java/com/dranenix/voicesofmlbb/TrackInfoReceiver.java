/*
 * Callback that copies one item's track info, title and description into the activity's fields,
 * then refreshes the views and shows dialog 2 in place of dialog 3.
 */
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
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.finishTrackInfoLoad();
		activity.trackInfoTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings, so values from an earlier
		// item are not shown.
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
		activity.refreshTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
