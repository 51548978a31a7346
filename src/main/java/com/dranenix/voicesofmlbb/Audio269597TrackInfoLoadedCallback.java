/*
 * Handles a finished track-info lookup for one AudioItem on an Audio269597, writing infoTitle
 * through infoDescription from the item and the result before dialog 2 is shown.
 */
package com.dranenix.voicesofmlbb;

final class Audio269597TrackInfoLoadedCallback implements TrackInfoCallback {

    Audio269597TrackInfoLoadedCallback(Audio269597 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown. A null result gives empty artist, album
        // and year rather than null.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoTitle = item.title;

        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoYear = result.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum  = "";
            outer.infoYear   = "";
        }
        outer.infoShoutcast    = "";
        outer.infoDescription  = item.description;
        
        // Runs once all six info fields are set. resetTrackInfoState follows only after
        // showingTrackInfo is true, which is the reverse of the order in
        // Audio269597ShowTrackInfoRunnable.
        outer.prepareTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }

    final Audio269597 outer;
    final AudioItem item;
}
