/*
 * Success callback for the Audio564592 track-info lookup. It removes dialog 3, calls
 * finishTrackInfoLoad, copies the item's title and description and the TrackInfo's artist, album
 * and year into the activity, refreshes the views and opens dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio564592TrackInfoLoadedCallback implements TrackInfoCallback
{
	/**
	 * Title and description always come from the item, and shoutcast is always blank. A null
	 * trackinfo blanks artist, album and year.
	 */
	Audio564592TrackInfoLoadedCallback(Audio564592 activity, AudioItem audioitem)
	{
	  this.activity = activity;
	  this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before finishTrackInfoLoad and before any field is written.
		activity.removeDialog(3);
	    activity.finishTrackInfoLoad();
	    activity.trackInfoTitle = item.title;
	    if(trackinfo != null)
	    {
	      activity.trackInfoArtist = trackinfo.artist;
	      activity.trackInfoAlbum = trackinfo.album;
	      activity.trackInfoYear = trackinfo.year;
	    } else
	    {
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.refreshTrackInfoViews();
	    // Every field and the flag are set before showDialog(2), so the dialog is built from this
	    // track.
	    activity.showingTrackInfo = true;
	    activity.prepareTrackInfoDialog();
	    activity.showDialog(2);
	}

	final Audio564592 activity;
	final AudioItem item;
}
