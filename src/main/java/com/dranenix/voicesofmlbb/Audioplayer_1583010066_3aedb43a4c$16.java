package com.dranenix.voicesofmlbb;

final class Audioplayer_1583010066_3aedb43a4c$16 implements TrackInfoCallback {
    final Audioplayer_1583010066_3aedb43a4c this$0;
    final AudioItem val$item;

    Audioplayer_1583010066_3aedb43a4c$16(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this$0 = audioplayer_1583010066_3aedb43a4c;
        val$item = audioitem;
    }

    /**
     * Earlier playback is cleared before the new track's fields are set. Null track info leaves
     * artist, album and genre empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearPlayback();
        this$0.trackUrl = val$item.uri;
        if (trackinfo != null) {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.comment = "";
        this$0.fileName = val$item.uri;
        this$0.updateTrackDisplay();
        // infoReady is set before prepareMediaPlayer, which runs with the new fields already in
        // place.
        this$0.infoReady = true;
        this$0.prepareMediaPlayer();
        this$0.showDialog(2);
    }
}
