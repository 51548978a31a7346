package com.dranenix.voicesofmlbb;

final class Audio269629$17 implements Runnable {
    final Audio269629 this$0;
    final AudioItem val$item;

    Audio269629$17(Audio269629 audio269629, AudioItem audioitem) {
        this$0 = audio269629;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio269629.access$4600(this$0);
        Audio269629.access$4800(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio269629.access$4400(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
