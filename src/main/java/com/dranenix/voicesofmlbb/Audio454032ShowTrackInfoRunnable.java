package com.dranenix.voicesofmlbb;

final class Audio454032ShowTrackInfoRunnable implements Runnable {
    final Audio454032 this$0;
    final AudioItem val$item;

    Audio454032ShowTrackInfoRunnable(Audio454032 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    /**
     * This is the path with no track info: the same dialog as the callback, with only title and
     * description filled and all other fields empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLoad();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
