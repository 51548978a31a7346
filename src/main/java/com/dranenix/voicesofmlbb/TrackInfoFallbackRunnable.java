/*
 * Shows track info built only from the AudioItem: it resets the owner's state, sets title and
 * description, blanks artist, album, year and shoutcast, applies them, then swaps dialog 3 for
 * dialog 2 and marks the info as shown.
 */
package com.dranenix.voicesofmlbb;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio269598 owner;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Audio269598 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoState();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
