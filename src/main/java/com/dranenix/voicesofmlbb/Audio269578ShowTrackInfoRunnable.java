/*
 * Runnable for Audio269578's path without a lookup result: after removing dialog 3 and calling
 * finishTrackInfoLoad it prepares the dialog, writes the item's title and description into the
 * owner's fields, blanks shoutcast as well, refreshes the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows the track info dialog without a lookup result, so artist, album and year are empty.
 */
final class Audio269578ShowTrackInfoRunnable implements Runnable
{

	final Audio269578 owner;
	final AudioItem audioItem;

	Audio269578ShowTrackInfoRunnable(Audio269578 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.audioItem = audioItem;
	}

	/* Shows the track info dialog with only the item's own title and description. */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoLoad();
		// Called before the fields are filled, unlike in the lookup callback.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
