/*
 * Callback that completes a lookup for one item on Audio269620 and writes the track-prefixed
 * fields. Title and description come from the item, and artist, album and year come from the
 * TrackInfo, or are blank when it is null.
 */
package com.dranenix.voicesofmlbb;

final class Audio269620TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269620 owner;
    final AudioItem item;

    Audio269620TrackInfoLoadedCallback(Audio269620 audio, AudioItem audioitem) {
        this.owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 first, then fills the fields and shows dialog 2.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackTitle = item.title;
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always blank on this path.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.trackInfoShowing = true;
        // Prepared after the views are refreshed and trackInfoShowing is raised.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
