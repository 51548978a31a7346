package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426298_4c39a358be$17
implements Runnable
{
	final Audioplayer_1614426298_4c39a358be player;
	final AudioItem item;

	Audioplayer_1614426298_4c39a358be$17(Audioplayer_1614426298_4c39a358be player, AudioItem item)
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
		player.onTrackInfoRequestDone();
		// Here prepareTrackInfoDialog runs before the fields are assigned.
		player.prepareTrackInfoDialog();
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackShoutcast = "";
		player.trackDescription = item.description;
		player.ensurePlayer();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
