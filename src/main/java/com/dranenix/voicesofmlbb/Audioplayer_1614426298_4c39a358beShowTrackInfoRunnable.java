/*
 * Runnable that swaps dialog 3 for dialog 2 for one AudioItem, using only the item's title and
 * description. It writes the player's shared trackInfo fields and sets showingTrackInfo before
 * showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426298_4c39a358beShowTrackInfoRunnable
implements Runnable
{
	final Audioplayer_1614426298_4c39a358be player;
	final AudioItem item;

	Audioplayer_1614426298_4c39a358beShowTrackInfoRunnable(Audioplayer_1614426298_4c39a358be player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This fills the track fields from the item alone and leaves artist, album, year and
		// shoutcast empty.
		player.removeDialog(3);
		player.finishTrackInfoLoad();
		// Here prepareTrackInfoDialog runs before the fields are assigned.
		player.prepareTrackInfoDialog();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.refreshTrackInfoViews();
		// Set after refreshTrackInfoViews and just before showDialog(2), so it is already true by
		// the time the dialog is shown.
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
