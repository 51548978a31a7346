/*
 * Success callback for the Audio573254 track-info lookup, the counterpart of
 * Audio573254ShowTrackInfoRunnable.
 */
package com.dranenix.voicesofmlbb;

/**
 * Replaces dialog 3 with dialog 2 once track info arrives, filling the activity's track fields
 * first.
 */
final class Audio573254TrackInfoLoadedCallback
        implements TrackInfoCallback {

    Audio573254TrackInfoLoadedCallback(Audio573254 audio573254, AudioItem audioitem) {
        outer = audio573254;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        outer.trackTitle = item.title;
        // A null trackinfo sets empty strings; a non-null one copies its values as they are.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Blank on both branches.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Prepared only after every field and showingTrackInfo are set, whereas the runnable
        // prepares before writing the fields.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio573254 outer;
    final AudioItem item;
}
