package com.dranenix.voicesofmlbb;

final class Audio564592$17 implements Runnable
{
	/**
	 * Shows the item's own title and description with artist, album, year and shoutcast blank,
	 * without waiting for a lookup.
	 */
	Audio564592$17(Audio564592 activity, AudioItem audioitem)
	{
	  this.activity = activity;
	  this.item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
	    Audio564592.access$4600(activity);
	    Audio564592.access$4800(activity);
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    Audio564592.access$4400(activity);
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	}

	final Audio564592 activity;
	final AudioItem item;
}
