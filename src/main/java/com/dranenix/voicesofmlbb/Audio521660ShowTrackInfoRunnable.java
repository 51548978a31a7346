package com.dranenix.voicesofmlbb;

/**
 * Displays track info taken from the {@link AudioItem} alone.
 */
final class Audio521660ShowTrackInfoRunnable implements Runnable {
    final Audio521660 this$0;
    final AudioItem val$item;

    Audio521660ShowTrackInfoRunnable(Audio521660 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the null-info path of Audio521660TrackInfoLoadedCallback, but calls access$4800
        // before filling them instead of after.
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
