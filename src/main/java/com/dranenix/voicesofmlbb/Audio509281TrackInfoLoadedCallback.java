package com.dranenix.voicesofmlbb;

final class Audio509281TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio509281 this$0;
    final AudioItem val$item;
    
    Audio509281TrackInfoLoadedCallback(final Audio509281 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 and the progress runnable are removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLoad();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings, not the previous track's values, when no info was found.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // refreshTrackInfoViews must run after every field is set.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
