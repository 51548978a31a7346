/*
 * Runnable that shows dialog 2 for one item on Audio269620 without metadata. It writes this
 * owner's track-prefixed fields and trackInfoShowing flag rather than trackInfo-prefixed ones.
 */
package com.dranenix.voicesofmlbb;

final class Audio269620ShowTrackInfoRunnable implements Runnable {
    final Audio269620 owner;
    final AudioItem item;

    Audio269620ShowTrackInfoRunnable(Audio269620 audio, AudioItem audioitem) {
        this.owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; every other field is blank.
        // Here the view is prepared before the fields are filled.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        // Blanks are written so values from a previous track do not stay in the owner's fields.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
