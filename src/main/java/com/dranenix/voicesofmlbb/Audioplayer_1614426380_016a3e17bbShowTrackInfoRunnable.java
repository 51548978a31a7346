/*
 * Fallback Runnable for one AudioItem that clears the owner's tag fields, puts the item's uri in
 * trackInfoDescription and swaps dialog 3 for dialog 2. The owner and item fields are final and
 * set only in the constructor, so one instance always targets the same screen and item.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426380_016a3e17bbShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
	owner.finishTrackInfoLoad();
	// Here prepareTrackInfoDialog runs before the info fields are assigned, unlike in the TrackInfo
	// callback.
	owner.prepareTrackInfoDialog();
        // Only the title and path come from the item. The remaining fields are cleared to empty
        // strings.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // The description field holds the uri here, not item.description.
        owner.trackInfoDescription = item.uri;
	owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1614426380_016a3e17bb owner;
    final AudioItem item;

    Audioplayer_1614426380_016a3e17bbShowTrackInfoRunnable(Audioplayer_1614426380_016a3e17bb audioplayer_1614426380_016a3e17bb, AudioItem audioitem)
    {
	owner = audioplayer_1614426380_016a3e17bb;
	item = audioitem;
    }
}
