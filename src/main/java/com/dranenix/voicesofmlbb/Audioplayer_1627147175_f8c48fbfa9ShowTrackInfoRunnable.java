/*
 * Runnable tied to one outer screen and one AudioItem that swaps dialog 3 for dialog 2. Before
 * that it writes the screen's trackInfo fields from the item, with the title from item.title and
 * the description from item.uri. Its two fields are not final, so they can be reassigned after
 * construction.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback with no tags: it sets the same fields as the TrackInfoLoadedCallback, but all tag strings are empty.
 */
final class Audioplayer_1627147175_f8c48fbfa9ShowTrackInfoRunnable implements Runnable
{
	Audioplayer_1627147175_f8c48fbfa9  outer;
	AudioItem item;

    Audioplayer_1627147175_f8c48fbfa9ShowTrackInfoRunnable(Audioplayer_1627147175_f8c48fbfa9  audioplayer_1627147175_f8c48fbfa, AudioItem audioItem )
    {
    super();
    
    outer = audioplayer_1627147175_f8c48fbfa;
    item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        // Unlike the TrackInfoLoadedCallback, prepareTrackInfoDialog runs here before the fields and showingTrackInfo are
        // set.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoYear = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        // The description takes the uri in this screen.
        outer.trackInfoDescription = item.uri;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
