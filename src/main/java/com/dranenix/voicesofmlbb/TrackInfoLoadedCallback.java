/*
 * For Audio269559, fills the owner's track-info fields from a TrackInfo, or blanks artist, album
 * and year when it is null, then shows dialog 2 after dismissing dialog 3.
 */
package com.dranenix.voicesofmlbb;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio269559 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Clearing first means no value from an earlier track remains; prepareTrackInfoDialog runs
        // only after updateTrackInfoFields.
        owner.clearTrackInfo();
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
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private final Audio269559 owner;
    private final AudioItem item;
}
