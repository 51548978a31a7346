/*
 * TrackInfoCallback for Audio269578: it removes dialog 3 and calls finishTrackInfoLoad, writes the
 * track fields, refreshes the views and sets showingTrackInfo, and then prepares and shows dialog
 * 2. Shoutcast is blank on both branches.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields from a lookup and shows dialog 2. Without info, artist, album and
 * year become empty strings.
 */
final class Audio269578TrackInfoLoadedCallback implements TrackInfoCallback
{

	final Audio269578 owner;
	final AudioItem audioItem;

	Audio269578TrackInfoLoadedCallback(Audio269578 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoLoad();
		// Title and description always come from the item itself, not from the looked-up info.
		this.owner.trackInfoTitle = this.audioItem.title;
		// Both branches end in the same dialog; a null result changes only artist, album and year.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Called after showingTrackInfo is set, unlike the runnable that shows the item alone.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
