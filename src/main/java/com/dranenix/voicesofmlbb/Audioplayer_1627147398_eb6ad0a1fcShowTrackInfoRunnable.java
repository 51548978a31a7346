/*
 * Fallback Runnable tied to one owner screen and one AudioItem. It drops dialog 3, calls
 * finishTrackInfoLoad and prepareTrackInfoDialog, writes the owner's shared trackInfo fields from
 * the item, refreshes the views and shows dialog 2. Because prepareTrackInfoDialog runs before the
 * assignments, anything it reads from those fields is still the previous value.
 */
package com.dranenix.voicesofmlbb;

// anonymous Runnable
final class Audioplayer_1627147398_eb6ad0a1fcShowTrackInfoRunnable implements Runnable {

    // Outer Class
    final Audioplayer_1627147398_eb6ad0a1fc owner;

    // Inner Class Fields
    final AudioItem item;

    Audioplayer_1627147398_eb6ad0a1fcShowTrackInfoRunnable(final Audioplayer_1627147398_eb6ad0a1fc argOuter,
            final AudioItem audioItem) {
        this.owner = argOuter;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        // This fallback shows dialog 2 with only title and location, leaving every other field
        // blank.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        // The uri, not item.description, fills the description field here.
        this.owner.trackInfoDescription = this.item.uri;
        this.owner.refreshTrackInfoViews();
        // showingTrackInfo is set before the dialog so it reads the blank fields.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
