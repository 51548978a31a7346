package com.dranenix.voicesofmlbb;

final class Audioplayer_1583010066_3aedb43a4cTrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1583010066_3aedb43a4c this$0;
    final AudioItem val$item;

    Audioplayer_1583010066_3aedb43a4cTrackInfoLoadedCallback(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this$0 = audioplayer_1583010066_3aedb43a4c;
        val$item = audioitem;
    }

    /**
     * The earlier lookup is finished before the new track's fields are set. Null track info leaves
     * artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.trackInfoTitle = val$item.uri;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.refreshTrackInfoViews();
        // showingTrackInfo is set before prepareTrackInfoDialog, which runs with the new fields
        // already in place.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
