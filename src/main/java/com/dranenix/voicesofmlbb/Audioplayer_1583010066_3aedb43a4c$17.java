package com.dranenix.voicesofmlbb;

final class Audioplayer_1583010066_3aedb43a4c$17 implements Runnable {
    final Audioplayer_1583010066_3aedb43a4c this$0;
    final AudioItem val$item;

    Audioplayer_1583010066_3aedb43a4c$17(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this$0 = audioplayer_1583010066_3aedb43a4c;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearPlayback();
        this$0.prepareMediaPlayer();
        this$0.trackUrl = val$item.uri;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.fileName = val$item.uri;
        this$0.updateTrackDisplay();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
