package com.dranenix.voicesofmlbb;

final class Audioplayer_1583010066_3aedb43a4cShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1583010066_3aedb43a4c this$0;
    final AudioItem val$item;

    Audioplayer_1583010066_3aedb43a4cShowTrackInfoRunnable(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this$0 = audioplayer_1583010066_3aedb43a4c;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.uri;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
