/*
 * Callback that completes a lookup for one item on Audio269624. It fills the trackInfo fields from
 * the item and, when not null, from the TrackInfo. It then refreshes the views, raises the flag,
 * and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269624TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio269624 outer;
	final AudioItem item;

	Audio269624TrackInfoLoadedCallback(Audio269624 audio269624, AudioItem item)
	{
		outer= audio269624;
		this.item =item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The lookup is ended before the view refresh, and the dialog opens at its top afterwards.
        outer.finishTrackInfoLoad();
		// The title always comes from the item, never from the result.
		outer.trackInfoTitle = item.title;
		if (result != null)
		{
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else
		{
			// A null result blanks these fields so values from an earlier track are not shown.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Blank whether or not a result arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();

        // Show the track info there
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
	}
}
