/*
 * Turns a TrackInfo for the captured item into the contents of dialog 2 on an Audio509280. Title
 * and description come from the item. Artist, album and year come from trackInfo, or become empty
 * strings when it is null, and shoutcast is always empty. showingTrackInfo is set only after
 * refreshTrackInfoViews.
 */
package com.dranenix.voicesofmlbb;

/**
 * Event handler called when track information is returned.
 */
final class Audio509280TrackInfoLoadedCallback implements TrackInfoCallback {


    final Audio509280 audio;
    final AudioItem item;


    Audio509280TrackInfoLoadedCallback(Audio509280 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    /**
     * Show the track information dialog.
     *
     * @param trackInfo Track information returned by the player.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed and the timeout is stopped first, so the fallback path cannot also
        // show a dialog for this request.
        audio.removeDialog(3);
        audio.finishTrackInfoLoad();

        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Emptied on both branches, whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields must be set before this call, because the dialog is built from them.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
