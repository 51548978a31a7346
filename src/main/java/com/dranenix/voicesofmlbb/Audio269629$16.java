package com.dranenix.voicesofmlbb;

final class Audio269629$16 implements TrackInfoCallback {
    final Audio269629 this$0;
    final AudioItem val$item;

    Audio269629$16(Audio269629 audio269629, AudioItem audioitem) {
        this$0 = audio269629;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio269629.access$4600(this$0);
        this$0.infoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Cleared on every call, whether or not track info arrived.
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio269629.access$4400(this$0);
        this$0.showingTrackInfo = true;
        Audio269629.access$4800(this$0);
        this$0.showDialog(2);
    }
}
