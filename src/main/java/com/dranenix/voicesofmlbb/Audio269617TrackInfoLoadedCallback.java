/*
 * Callback that ends a track-info lookup for one item. It removes dialog 3, ends the load, and
 * fills title and description from the item and artist, album and year from the metadata or with
 * blanks. It then refreshes, raises the flag, and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269617TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269617 audio;
    final AudioItem item;

    Audio269617TrackInfoLoadedCallback(Audio269617 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        audio.removeDialog(3);
        audio.finishTrackInfoLoad();
        audio.trackInfoTitle = item.title;
        // Without metadata the fields are set to empty strings, not left null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every call, so no shoutcast text from an earlier track survives.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are filled and updateTrackInfo runs before dialog 2 is shown, after dialog 3 has
        // been removed.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
