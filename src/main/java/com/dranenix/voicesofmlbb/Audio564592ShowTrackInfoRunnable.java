/*
 * Runnable that opens dialog 2 in Audio564592 for an item without a looked-up TrackInfo, replacing
 * dialog 3 and calling finishTrackInfoLoad first.
 */
package com.dranenix.voicesofmlbb;

final class Audio564592ShowTrackInfoRunnable implements Runnable
{
	/**
	 * Shows the item's own title and description with artist, album, year and shoutcast blank,
	 * without waiting for a lookup.
	 */
	Audio564592ShowTrackInfoRunnable(Audio564592 activity, AudioItem audioitem)
	{
	  this.activity = activity;
	  this.item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
	    activity.finishTrackInfoLoad();
	    // Called before the fields are set, unlike Audio564592TrackInfoLoadedCallback, so it runs
	    // while the previous track's values are still in the activity.
	    activity.prepareTrackInfoDialog();
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.refreshTrackInfoViews();
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	}

	final Audio564592 activity;
	final AudioItem item;
}
