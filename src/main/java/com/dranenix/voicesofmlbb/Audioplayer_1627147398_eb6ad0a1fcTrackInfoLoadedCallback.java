/*
 * Callback tied to one owner screen and one AudioItem for a finished metadata lookup that may
 * return null. It drops dialog 3, calls finishTrackInfoLoad and writes title and uri from the item
 * and the three tags from TrackInfo or as empty strings. It then refreshes the views, and only
 * after that prepares and shows dialog 2. This screen's fallback Runnable writes the same fields
 * but calls prepareTrackInfoDialog before them.
 */
package com.dranenix.voicesofmlbb;

// anonymous TrackInfoCallback
final class Audioplayer_1627147398_eb6ad0a1fcTrackInfoLoadedCallback implements TrackInfoCallback {

    // Outer Class
    final Audioplayer_1627147398_eb6ad0a1fc owner;

    // Inner Class Fields
    final AudioItem item;

    Audioplayer_1627147398_eb6ad0a1fcTrackInfoLoadedCallback(final Audioplayer_1627147398_eb6ad0a1fc argOuter,
            final AudioItem audioItem) {
        this.owner = argOuter;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, so
        // they are never null afterwards.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, and the item's uri fills the description field.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.uri;
        this.owner.refreshTrackInfoViews();
        // showingTrackInfo is set and every field filled before showDialog(2), so the dialog reads
        // complete data.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }

}
