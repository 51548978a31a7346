package com.dranenix.voicesofmlbb;

final class TrackInfoFallback implements Runnable
{
	final Audio269623 activity;
	final AudioItem item;
	
	TrackInfoFallback(Audio269623 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the item's title and description with every other field blank. Unlike
	 * TrackInfoReceiver, prepareTrackInfoDialog runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio269623.resetTrackInfo(activity);
		Audio269623.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio269623.bindTrackInfoViews(activity);
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
