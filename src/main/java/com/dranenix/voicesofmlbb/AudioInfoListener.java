/*
 * Receives a track-info lookup result, removes dialog 3, fills the owner's track info fields from
 * the item and the result, refreshes the views and then shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class AudioInfoListener implements TrackInfoCallback {
    AudioInfoListener(Audio549284 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo result) {
            // Prepared track title data
            owner.removeDialog(3);
            owner.finishTrackInfoLoad();

            owner.trackInfoTitle = item.title;
            // A null result blanks artist, album and year rather than keeping an earlier track's
            // values; title and description always come from the item.
            if (result != null) {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();

            owner.showingTrackInfo = true;

            // Show track info dialog
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    private final Audio549284 owner;
    private final AudioItem item;
}
