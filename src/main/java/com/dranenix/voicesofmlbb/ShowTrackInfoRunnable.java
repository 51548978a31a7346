/*
 * Shows dialog 2 for the item with only its title and description filled in, leaving artist,
 * album, year and the shoutcast field empty, after removing dialog 3. prepareTrackInfoDialog runs
 * before the fields are set here.
 */
package com.dranenix.voicesofmlbb;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio269592 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio269592 param, AudioItem param2)
	{
		owner = param;
		item = param2;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
