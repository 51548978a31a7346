/*
 * Success path of a track-info lookup for the item captured at construction. It removes dialog 3,
 * calls finishTrackInfoLoad, writes the six trackInfo fields and refreshes the views. It then sets
 * showingTrackInfo, calls prepareTrackInfoDialog and opens dialog 2. The constructor at the end
 * only stores the owner and item.
 */
package com.dranenix.voicesofmlbb;

final class Audio461395TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio461395 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Null trackinfo blanks artist, album and year. Shoutcast is always cleared, and title and
        // description always come from the item.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is written, so the views show this item's values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after showingTrackInfo is set; Audio461395ShowTrackInfoRunnable calls it before
        // filling the fields.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio461395TrackInfoLoadedCallback(Audio461395 Audio461395, AudioItem audioitem)
    {
    	this.owner=Audio461395;
    	this.item= audioitem;
    }
}
