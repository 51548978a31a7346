package com.dranenix.voicesofmlbb;

final class Audio509281ShowTrackInfoRunnable implements Runnable
{
    final Audio509281 this$0;
    final AudioItem val$item;
    
    Audio509281ShowTrackInfoRunnable(final Audio509281 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same result as a track with no info: fetched fields are blanked, and only the item's
        // title and description are kept.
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
