/*
 * Runnable that shows dialog 2 for one item on Audio269623 without metadata, after removing dialog
 * 3 and ending the load.
 */
package com.dranenix.voicesofmlbb;

final class Audio269623TrackInfoFallback implements Runnable
{
	final Audio269623 activity;
	final AudioItem item;
	
	Audio269623TrackInfoFallback(Audio269623 activity, AudioItem item)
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
		activity.finishTrackInfoLoad();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Blanks overwrite whatever an earlier track left in these fields.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		// This owner's showing flag is named trackInfoShowing and is raised just before dialog 2
		// opens.
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
