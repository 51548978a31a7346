package com.dranenix.voicesofmlbb;

final class Audio509284$17 implements Runnable {
    final Audio509284 outer;
    final AudioItem item;

    Audio509284$17(Audio509284 paramAudio509284, AudioItem paramAudioItem) {
        outer = paramAudio509284;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio509284.access$4600(outer);
        Audio509284.access$4800(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio509284.access$4400(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
