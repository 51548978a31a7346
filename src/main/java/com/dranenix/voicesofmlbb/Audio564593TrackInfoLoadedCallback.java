/*
 * Success callback for the Audio564593 track-info lookup. It swaps dialog 3 for dialog 2: the
 * owner's fields are filled from the AudioItem and the optional TrackInfo, the views are refreshed
 * and showingTrackInfo is set, and only then are prepareTrackInfoDialog and showDialog(2) called.
 */
package com.dranenix.voicesofmlbb;

final class Audio564593TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio564593 owner;
    final AudioItem audioItem;

    Audio564593TrackInfoLoadedCallback(final Audio564593 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo updatedProperties) {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        this.owner.removeDialog(3);
        // finishTrackInfoLoad runs before any field is written, in both the null and non-null
        // case.
        this.owner.finishTrackInfoLoad();
        this.owner.trackInfoTitle = this.audioItem.title;
        // Without properties, artist, album and year are shown blank. Title and description always
        // come from the item, and Shoutcast is always cleared.
        if (updatedProperties != null) {
            this.owner.trackInfoArtist = updatedProperties.artist;
            this.owner.trackInfoAlbum = updatedProperties.album;
            this.owner.trackInfoYear = updatedProperties.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Prepared after the fields are written, the reverse of Audio564593ShowTrackInfoRunnable.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
