/*
 * Finishes an Audio509281 track info lookup for the captured item and shows dialog 2. Artist,
 * album and year come from trackInfo, or are empty when it is null. After the views are refreshed,
 * showingTrackInfo is set, and then prepareTrackInfoDialog and showDialog(2) run in that order.
 */
package com.dranenix.voicesofmlbb;

final class Audio509281TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio509281 owner;
    final AudioItem item;
    
    Audio509281TrackInfoLoadedCallback(final Audio509281 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 and the progress runnable are removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        // Taken from the item, not from trackInfo, even when a TrackInfo is given; the description
        // below is handled the same way.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings, not the previous track's values, when no info was found.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // refreshTrackInfoViews must run after every field is set.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
