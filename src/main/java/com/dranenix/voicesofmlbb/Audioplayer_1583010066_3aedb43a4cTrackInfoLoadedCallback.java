/*
 * Receives the result of a track info lookup for one item and turns it into dialog 2: the owner's
 * info fields are rewritten, the views refreshed, and only then the dialog prepared and shown.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1583010066_3aedb43a4cTrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1583010066_3aedb43a4c owner;
    final AudioItem item;

    Audioplayer_1583010066_3aedb43a4cTrackInfoLoadedCallback(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this.owner = audioplayer_1583010066_3aedb43a4c;
        this.item = audioitem;
    }

    /**
     * The earlier lookup is finished before the new track's fields are set. Null track info leaves
     * artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removing dialog 3 drops its managed instance, so the next showDialog(3) builds it anew.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.uri;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is never taken from trackinfo and is cleared on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        // Views are refreshed after every field is assigned, so they do not mix old and new
        // values.
        owner.refreshTrackInfoViews();
        // showingTrackInfo is set before prepareTrackInfoDialog, which runs with the new fields
        // already in place.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
