/*
 * Applies a track-info lookup result for one AudioItem to Audio269631 and opens dialog 2. All
 * fields are written first, then refreshTrackInfoViews runs and showingTrackInfo is set.
 * prepareTrackInfoDialog and showDialog(2) come last.
 */
package com.dranenix.voicesofmlbb;

final class Audio269631TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio269631 audio;
    final AudioItem item;

    Audio269631TrackInfoLoadedCallback(Audio269631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.finishTrackInfoLoad();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked instead of
        // keeping a previous track's values.
        if (trackInfo != null) {
            // A non-null trackInfo is copied field by field as is, so a null artist inside it is
            // stored as null rather than blanked.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Blanked on both branches, since nothing from trackInfo feeds it.
        audio.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the looked-up info.
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
