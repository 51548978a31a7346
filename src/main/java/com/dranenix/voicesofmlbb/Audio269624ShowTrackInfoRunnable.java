/*
 * Runnable that shows dialog 2 for one item on Audio269624 using only the item's title and
 * description, resetting the dialog before the fields are written.
 */
package com.dranenix.voicesofmlbb;

final class Audio269624ShowTrackInfoRunnable implements Runnable
{
	final Audio269624 outer;
	final AudioItem item;

	Audio269624ShowTrackInfoRunnable(Audio269624 audio269624, AudioItem item)
	{
		outer= audio269624;
		this.item =item;
	}

	@Override
	public final void run()
	{
		// Same display as the lookup callback, but with no lookup result.
		outer.removeDialog(3);
        // Ends the pending load before the dialog is reset.
        outer.finishTrackInfoLoad();
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
		// Everything except title and description is blanked.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.refreshTrackInfoViews();
        // Show the track info there
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
