/*
 * Lookup callback for one item: title and uri always come from the item, artist, album and year
 * from the result when it is not null, and the shoutcast field is always blanked.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1587820520_105b255639TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1587820520_105b255639 player;
    final AudioItem item;
    
    Audioplayer_1587820520_105b255639TrackInfoLoadedCallback(Audioplayer_1587820520_105b255639 audioplayer_1587820520_105b, AudioItem audioitem) {
        player = audioplayer_1587820520_105b;
        item = audioitem;
    }
    
    /**
     * Shows dialog 2 after removing dialog 3, filling the info fields from the item and the
     * result.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        player.finishTrackInfoLoad();
        player.trackInfoTitle = item.title;
        if (trackinfo != null) {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else {
            // A null result still opens dialog 2, with these three fields empty.
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.uri;
        player.refreshTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog and showDialog(2), which run last.
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
