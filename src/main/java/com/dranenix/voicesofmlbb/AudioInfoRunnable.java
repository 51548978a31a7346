/*
 * Does the same display step as AudioInfoCallback, but no lookup result is involved, so artist,
 * album, year and shoutcast are always cleared.
 */
package com.dranenix.voicesofmlbb;

// Shows the track info dialog with only the item's own title and description.
final class AudioInfoRunnable implements Runnable
{
	final Audio269632 audio;
	final AudioItem item;

	AudioInfoRunnable(final Audio269632 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.finishTrackInfoLoad();
		// Unlike AudioInfoCallback, this runs before the fields are set; refreshTrackInfoViews
		// then shows them.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
