/*
 * Takes a track-info lookup result for the AudioItem given at construction and writes it into
 * Audio269628's info fields before opening dialog 2. Artist, album and year come from the result
 * when there is one.
 */
package com.dranenix.voicesofmlbb;

final class Audio269628TrackInfoLoadedCallback
implements TrackInfoCallback
{

    Audio269628TrackInfoLoadedCallback(Audio269628 audio269628, AudioItem audioitem)
    {
        this.outer = audio269628;
        this.item = audioitem;
   
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The item description is used whether or not
     * track info arrived.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        outer.infoTitle = item.title;
        // Without track info, artist, album and year are cleared to empty strings, so values from
        // an earlier item do not remain.
        if(trackinfo != null)
        {
            // Copied as given, so a null artist inside a non-null trackinfo is stored as null, not
            // as an empty string.
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Blanked even when trackinfo is non-null, since nothing in this callback reads a
        // shoutcast value from trackinfo.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Preparation comes after refreshTrackInfoViews here, the reverse of
        // Audio269628ShowTrackInfoRunnable, which prepares the dialog before any field is written.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
	final Audio269628 outer;
	final AudioItem item;
}
