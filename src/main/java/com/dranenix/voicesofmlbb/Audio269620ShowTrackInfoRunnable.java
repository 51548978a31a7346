package com.dranenix.voicesofmlbb;

final class Audio269620ShowTrackInfoRunnable implements Runnable {
    final Audio269620 this$0;
    final AudioItem item;

    Audio269620ShowTrackInfoRunnable(Audio269620 audio, AudioItem audioitem) {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; every other field is blank.
        // Here the view is prepared before the fields are filled.
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
