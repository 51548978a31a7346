package com.dranenix.voicesofmlbb;

final class Audio564593$17 implements Runnable {
    final Audio564593 this$0;
    final AudioItem val$audioItem;

    Audio564593$17(final Audio564593 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback display: title and description come from the item, and every other field is
        // blank.
        this.this$0.removeDialog(3);
        Audio564593.access$4600(this.this$0);
        Audio564593.access$4800(this.this$0);
        // Unlike the properties callback, access$4800 runs here before the fields are set.
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio564593.access$4400(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
