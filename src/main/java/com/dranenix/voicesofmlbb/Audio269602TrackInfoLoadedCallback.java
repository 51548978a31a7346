/*
 * Receives the looked-up TrackInfo for one item and turns it into the owner's track-info fields,
 * then opens dialog 2. The item captured at construction supplies title and description, while the
 * TrackInfo, if any, supplies artist, album and year.
 */
package com.dranenix.voicesofmlbb;

final class Audio269602TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269602 owner;
    final AudioItem item;

    Audio269602TrackInfoLoadedCallback(Audio269602 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and fields are reset before filling.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty so no earlier values show. Title
        // and description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is emptied on this path whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are refreshed before the dialog is prepared and dialog 2 is shown.
        owner.refreshTrackInfo();
        // The flag is raised before prepareTrackInfoDialog and showDialog(2), so both run with it
        // already set.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
