package com.dranenix.voicesofmlbb;

final class Audio564593ShowTrackInfoRunnable implements Runnable {
    final Audio564593 this$0;
    final AudioItem val$audioItem;

    Audio564593ShowTrackInfoRunnable(final Audio564593 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback display: title and description come from the item, and every other field is
        // blank.
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLoad();
        this.this$0.prepareTrackInfoDialog();
        // Unlike the properties callback, prepareTrackInfoDialog runs here before the fields are set.
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
