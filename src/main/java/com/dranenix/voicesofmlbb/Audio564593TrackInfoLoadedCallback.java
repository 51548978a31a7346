package com.dranenix.voicesofmlbb;

final class Audio564593TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio564593 this$0;
    final AudioItem val$audioItem;

    Audio564593TrackInfoLoadedCallback(final Audio564593 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo updatedProperties) {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLoad();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Without properties, artist, album and year are shown blank. Title and description always
        // come from the item, and Shoutcast is always cleared.
        if (updatedProperties != null) {
            this.this$0.trackInfoArtist = updatedProperties.artist;
            this.this$0.trackInfoAlbum = updatedProperties.album;
            this.this$0.trackInfoYear = updatedProperties.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
