/*
 * Callback for one AudioItem that copies a TrackInfo result into an Audio453867's trackInfo fields
 * and opens dialog 2. Title and description come from the item, artist, album and year come from
 * the result, and the shoutcast field is always cleared.
 */
package com.dranenix.voicesofmlbb;

final class Audio453867TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio453867 owner;
    final AudioItem item;

    Audio453867TrackInfoLoadedCallback(final Audio453867 owner, final AudioItem val) {
        super();
        this.owner = owner;
        this.item = val;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before the track info is rebuilt and dialog 2 shown.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year left empty.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are refreshed and showingTrackInfo is set before prepareTrackInfoDialog runs,
        // the reverse of the no-details runnable.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
