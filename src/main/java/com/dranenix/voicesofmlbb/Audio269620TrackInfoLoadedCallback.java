package com.dranenix.voicesofmlbb;

final class Audio269620TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio269620 this$0;
    final AudioItem item;

    Audio269620TrackInfoLoadedCallback(Audio269620 audio, AudioItem audioitem) {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 first, then fills the fields and shows dialog 2.
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.trackTitle = item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.trackInfoShowing = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
