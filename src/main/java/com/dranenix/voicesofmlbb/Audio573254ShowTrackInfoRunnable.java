/*
 * Runnable that opens dialog 2 in Audio573254 without looked-up info: it closes dialog 3, ends the
 * load and writes the item's title and description with artist, album, year and shoutcast empty.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback to the item's own title and description. Here prepareTrackInfoDialog runs before the fields are
 * filled, unlike in Audio573254TrackInfoLoadedCallback.
 */
final class Audio573254ShowTrackInfoRunnable
        implements Runnable {

    Audio573254ShowTrackInfoRunnable(Audio573254 audio573254, AudioItem audioitem) {
        outer = audio573254;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        outer.prepareTrackInfoDialog();
        // These fields are trackTitle and its siblings on Audio573254, not the trackInfo-prefixed
        // names used by some other owners.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio573254 outer;
    final AudioItem item;
}
