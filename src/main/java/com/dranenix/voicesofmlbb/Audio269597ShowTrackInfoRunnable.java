/*
 * Shows track info for one AudioItem on an Audio269597 without fetched data. It clears state,
 * fills the info fields from the item with the rest empty, and replaces dialog 3 with dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269597ShowTrackInfoRunnable implements Runnable {

    Audio269597ShowTrackInfoRunnable(Audio269597 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Called before the fields here, but after showingTrackInfo in
        // Audio269597TrackInfoLoadedCallback.
        outer.resetTrackInfoState();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum  = "";
        outer.infoYear   = "";                                  
        outer.infoShoutcast    = "";
        outer.infoDescription  = item.description;

        outer.prepareTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio269597 outer;
    final AudioItem item;
}
