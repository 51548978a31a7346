package com.dranenix.voicesofmlbb;

final class Audio269629ShowTrackInfoRunnable implements Runnable {
    final Audio269629 this$0;
    final AudioItem val$item;

    Audio269629ShowTrackInfoRunnable(Audio269629 audio269629, AudioItem audioitem) {
        this$0 = audio269629;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
