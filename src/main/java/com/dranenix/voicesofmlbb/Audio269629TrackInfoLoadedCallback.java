/*
 * Turns a track-info lookup result for one AudioItem into Audio269629's displayed info. A non-null
 * trackinfo supplies artist, album and year. A null one leaves all three as empty strings, so a
 * stale artist from an earlier item is overwritten. Title and description always come from the
 * item, then the views are refreshed and dialog 2 is opened.
 */
package com.dranenix.voicesofmlbb;

final class Audio269629TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269629 owner;
    final AudioItem item;

    Audio269629TrackInfoLoadedCallback(Audio269629 audio269629, AudioItem audioitem) {
        this.owner = audio269629;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every call, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
