/*
 * Fills Audio269612's track-info fields when info arrives, then shows dialog 2. It first closes
 * dialog 3 and clears the loading state. Title and description always come from the item, and
 * Shoutcast is always blank. Artist, album and year come from the TrackInfo, or become empty
 * strings when it is null.
 */
package com.dranenix.voicesofmlbb;

final class Audio269612TrackInfoCallback implements TrackInfoCallback {
    final Audio269612 audio;
    final AudioItem item;

    Audio269612TrackInfoCallback(Audio269612 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            // Blanking these, rather than leaving them, keeps values from an earlier track off the
            // dialog.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }
}
