/*
 * Fills the owner activity's trackInfo fields from one AudioItem and switches from dialog 3 to
 * dialog 2. The title comes from the track and the description from its uri, and the views are
 * refreshed before the dialog is shown.
 */
package com.dranenix.voicesofmlbb;

// Shows the track info dialog with only the track's own data
final class Audioplayer_1631051558_da11c60133ShowTrackInfoRunnable
	implements Runnable
{
	
	final Audioplayer_1631051558_da11c60133 owner;
	final AudioItem track;
	
	Audioplayer_1631051558_da11c60133ShowTrackInfoRunnable(Audioplayer_1631051558_da11c60133 activity, AudioItem audioitem)
	{
		this.owner = activity;
		this.track = audioitem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		// Unlike the callback path, prepareTrackInfoDialog runs here before the fields are filled.
		owner.prepareTrackInfoDialog();
		// Everything except title and path is cleared, so nothing from an earlier track is shown.
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.uri;
		owner.refreshTrackInfoViews();
		// showingTrackInfo turns true only once the fields and views are up to date, just before
		// showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
