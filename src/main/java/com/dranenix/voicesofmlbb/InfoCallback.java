/*
 * When track info arrives, closes the owner's dialog 3, ends the info load, and copies the item's
 * title and description plus the info's artist, album and year into the owner. It then refreshes
 * the owner's views and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class InfoCallback implements TrackInfoCallback {
    private final Audio269626 owner;
    private final AudioItem item;

    InfoCallback(Audio269626 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            // Null info leaves empty strings rather than nulls for the dialog.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
