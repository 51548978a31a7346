package com.dranenix.voicesofmlbb;

final class Audio454032TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio454032 this$0;
    final AudioItem val$item;

    Audio454032TrackInfoLoadedCallback(Audio454032 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLoad();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still opens the dialog. Artist, album and year are then empty strings rather
        // than null.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        // The flag is set before showDialog, so dialog creation sees the track-info state.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
