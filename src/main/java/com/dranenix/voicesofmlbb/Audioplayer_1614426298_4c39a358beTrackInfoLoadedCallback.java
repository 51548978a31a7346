/*
 * Callback for a finished lookup on one AudioItem. Title, shoutcast and description are written
 * outside the null check, so only artist, album and year depend on whether a TrackInfo arrived.
 * Every field is written before showingTrackInfo, prepareTrackInfoDialog and showDialog(2) run.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426298_4c39a358beTrackInfoLoadedCallback
implements TrackInfoCallback
{
	final Audioplayer_1614426298_4c39a358be player;
	final AudioItem item;

	Audioplayer_1614426298_4c39a358beTrackInfoLoadedCallback(Audioplayer_1614426298_4c39a358be player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
		// item.
		player.removeDialog(3);
		player.finishTrackInfoLoad();
		player.trackInfoTitle = item.title;
		if (info != null)
		{
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.year;
		} else
		{
			// Null info clears artist, album and year, so values from a previous track are not
			// shown.
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.refreshTrackInfoViews();
		player.showingTrackInfo = true;
		// Unlike the fallback Runnable, this runs only after every field is written.
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
