/*
 * Applies a track info lookup result for the captured AudioItem to an Audio461399 and shows dialog
 * 2. The order is fixed: dialog 3 is removed, finishTrackInfoLoad runs, and the six fields are
 * written. Then refreshTrackInfoViews runs, trackInfoShowing is set, and prepareTrackInfoDialog
 * and showDialog(2) are called.
 */
package com.dranenix.voicesofmlbb;

final class Audio461399TrackInfoLoadedCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 opens with the loaded info.
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        // The title comes from the item even when trackInfo carries data, so a lookup never
        // changes the shown title.
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of keeping the previous track's
        // values.
        if(trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
        // Shoutcast is emptied on both branches, and the description always comes from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.trackInfoShowing = true;
        // Saved after the fields are filled and trackInfoShowing is set, so the stored state
        // describes this track.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio461399 outer;
    final AudioItem item;

    Audio461399TrackInfoLoadedCallback(Audio461399 audio461399, AudioItem audioItem) {
        outer = audio461399;
        item = audioItem;
    }
}
