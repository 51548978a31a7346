/*
 * Fallback that opens dialog 2 for one item without lookup data. prepareTrackInfoDialog runs
 * before the fields are written, and title and description come from the item while the rest are
 * blanked. The views are refreshed, and showingTrackInfo is set just before showDialog(2). The
 * constructor, declared last, only stores its two arguments.
 */
package com.dranenix.voicesofmlbb;

final class Audio461395ShowTrackInfoRunnable
    implements Runnable
{

    final Audio461395 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Used when no track info is available. It fills the same fields as the null-trackinfo
        // case in Audio461395TrackInfoLoadedCallback, then shows dialog 2.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio461395ShowTrackInfoRunnable(Audio461395 Audio461395, AudioItem audioitem)
    {
    	this.owner=Audio461395;
    	this.item= audioitem;
    }
}
