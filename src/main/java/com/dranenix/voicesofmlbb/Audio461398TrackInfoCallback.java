/*
 * Receives the fetched track info for one item and shows it in dialog 2. First it removes dialog 3
 * and finishes the load. The title and description always come from the item, while artist, album
 * and year come from trackInfo, or are blank when it is null. Shoutcast is always blank. The views
 * are refreshed, and the dialog is then prepared and shown.
 */
package com.dranenix.voicesofmlbb;

final class Audio461398TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio461398 owner;

    Audio461398TrackInfoCallback(Audio461398 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Got track info
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
