/*
 * Success callback for the Audio617807 track-info lookup. It closes dialog 3, calls
 * finishTrackInfoLoad, fills the owner's track fields from the item and the optional TrackInfo,
 * refreshes the views, sets showingTrackInfo, prepares dialog 2 and shows it.
 */
package com.dranenix.voicesofmlbb;

final class Audio617807TrackInfoLoadedCallback
        implements TrackInfoCallback {

    Audio617807TrackInfoLoadedCallback(Audio617807 audio617807, AudioItem audioitem) {
        owner = audio617807;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before
        // refreshTrackInfoViews and showDialog.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackTitle = item.title;
        // Example: a TrackInfo with artist A and year Y gives dialog 2 artist A and year Y; with
        // null, both are empty.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // This is always blank here, whatever trackinfo holds.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio617807 owner;
    final AudioItem item;

}
