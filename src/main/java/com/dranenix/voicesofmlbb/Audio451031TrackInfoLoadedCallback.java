/*
 * Callback for one AudioItem on an Audio451031 that turns a TrackInfo result into the outer's
 * track fields and then shows dialog 2. A null result is accepted: artist, album and year become
 * empty strings rather than keeping an earlier track's values.
 */
package com.dranenix.voicesofmlbb;

final class Audio451031TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio451031 outer;
    final AudioItem item;

    Audio451031TrackInfoLoadedCallback(Audio451031 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

            @Override
            public final void onTrackInfo(TrackInfo info) {
                // Dialog 3 is removed, and the outer's track fields are filled before dialog 2 is
                // shown.
                outer.removeDialog(3);
                outer.finishTrackInfoLoad();
                outer.trackTitle = item.title;
                if (info != null) {
                    outer.trackArtist = info.artist;
                    outer.trackAlbum = info.album;
                    outer.trackYear = info.year;
                } else {
                    outer.trackArtist = "";
                    outer.trackAlbum = "";
                    outer.trackYear = "";
                }
                // Shoutcast and description are set the same way whether or not info was null.
                outer.trackShoutcast = "";
                outer.trackDescription = item.description;
                outer.refreshTrackInfoViews();
                outer.showingTrackInfo = true;
                outer.prepareTrackInfoDialog();
                outer.showDialog(2);
            }
}
