/*
 * Fills Audio269628's track-info fields from one AudioItem alone and opens dialog 2, after closing
 * dialog 3. Its run() takes the same steps as Audio269628TrackInfoLoadedCallback given a null
 * result, with one difference. Here prepareTrackInfoDialog is called before the fields are
 * written, not after refreshTrackInfoViews.
 */
package com.dranenix.voicesofmlbb;

final class Audio269628ShowTrackInfoRunnable
implements Runnable
{

    Audio269628ShowTrackInfoRunnable(Audio269628 audio269628, AudioItem audioitem)
    {
    	this.outer = audio269628;
        
        this.item = audioitem;
        

    }

    /**
     * Same end state as a load with no track info: artist, album, year and shoutcast are cleared,
     * and only the item's description is kept.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
	final Audio269628 outer;
	final AudioItem item;
}
