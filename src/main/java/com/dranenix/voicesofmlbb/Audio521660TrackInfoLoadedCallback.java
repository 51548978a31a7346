package com.dranenix.voicesofmlbb;

/**
 * Displays the track info once it has been read, or empty
 * fields if there is none.
 */
final class Audio521660TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio521660 this$0;
    final AudioItem val$item;

    Audio521660TrackInfoLoadedCallback(Audio521660 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.trackInfoTitle = val$item.title;
        // With null info the fields are set to empty strings, so no values from a previously shown
        // track appear in dialog 2.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";                    
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2); 
    }
}
