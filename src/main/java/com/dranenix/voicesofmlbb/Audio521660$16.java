package com.dranenix.voicesofmlbb;

/**
 * Displays the track info once it has been read, or empty
 * fields if there is none.
 */
final class Audio521660$16 implements TrackInfoCallback {
    final Audio521660 this$0;
    final AudioItem val$item;

    Audio521660$16(Audio521660 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio521660.access$4600(this$0);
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
        Audio521660.access$4400(this$0);
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio521660.access$4800(this$0);
        this$0.showDialog(2); 
    }
}
