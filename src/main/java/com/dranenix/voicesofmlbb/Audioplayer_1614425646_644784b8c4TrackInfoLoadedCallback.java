/*
 * Turns a finished lookup for one item into dialog 2: title and uri always come from the item, the
 * load is ended before any field changes, and the dialog is prepared only after the views are
 * refreshed.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614425646_644784b8c4TrackInfoLoadedCallback
	implements com.dranenix.voicesofmlbb.TrackInfoCallback
{

	final AudioItem item;
	final Audioplayer_1614425646_644784b8c4 owner;

	Audioplayer_1614425646_644784b8c4TrackInfoLoadedCallback(Audioplayer_1614425646_644784b8c4 audioplayer_1614425646_644784b8c4, AudioItem audioitem)
	{
		this.owner = audioplayer_1614425646_644784b8c4;
		this.item = audioitem;
	}

	/**
	 * Fills the track fields from the returned metadata, or blanks artist, album and year when
	 * none came back. The comment is always cleared, and dialog 3 is removed before dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		// The description is the item's uri in every case.
		owner.trackInfoDescription = item.uri;
		owner.refreshTrackInfoViews();
		// The flag is set before prepareTrackInfoDialog and showDialog(2).
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
