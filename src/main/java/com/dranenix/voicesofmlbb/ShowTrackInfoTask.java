/*
 * Shows the track info dialog on the given Audio269591 using only the AudioItem's title and
 * description, after dropping dialog 3 and releasing the pending info request.
 */
package com.dranenix.voicesofmlbb;

final class ShowTrackInfoTask implements Runnable {
    final Audio269591 trackList;
    final AudioItem trackItem;

    ShowTrackInfoTask(Audio269591 trackList, AudioItem trackItem) {
        this.trackList = trackList;
        this.trackItem = trackItem;
    }

    @Override
    public final void run() {
        trackList.removeDialog(3);
        trackList.releaseTrackInfoRequest();
        // Unlike Audio269591TrackInfoLoadedCallback, this prepares the dialog before the fields are set.
        trackList.prepareTrackInfoDialog();
        trackList.trackTitle = this.trackItem.title;
        // Blanking these fields keeps values from a track shown earlier out of the dialog.
        trackList.trackArtist = "";
        trackList.trackAlbum = "";
        trackList.trackYear = "";
        trackList.trackShoutcast = "";
        trackList.trackDescription = this.trackItem.description;
        trackList.refreshTrackInfo();
        trackList.showingTrackInfo = true;
        trackList.showDialog(2);
    }
}
