/*
 * Completes a track info lookup for the AudioItem captured at construction and opens dialog 2 on
 * the owner. Artist, album and year come from the TrackInfo when one is given. Title and
 * description always come from the item, and shoutcast is always set to an empty string.
 * showingTrackInfo is set to true before prepareTrackInfoDialog and showDialog(2) are called.
 */
package com.dranenix.voicesofmlbb;

final class Audio461397TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio461397 owner;
    final AudioItem item;


    Audio461397TrackInfoLoadedCallback(Audio461397 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup finished before the info fields are filled.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year so values from an earlier track are not
        // shown.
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
        // The dialog is shown last, after refreshTrackInfoViews() has applied the new fields.
        owner.showDialog(2);
    }
}
