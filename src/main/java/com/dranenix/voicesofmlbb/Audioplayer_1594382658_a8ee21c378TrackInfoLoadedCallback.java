package com.dranenix.voicesofmlbb;

/**
 * Fills the activity's track fields from the item and the looked-up info, then marks them
 * available and shows dialog 2.
 */
final class Audioplayer_1594382658_a8ee21c378TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem val$item;
    final Audioplayer_1594382658_a8ee21c378 this$0;

    Audioplayer_1594382658_a8ee21c378TrackInfoLoadedCallback(final Audioplayer_1594382658_a8ee21c378 activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo_) 
    {
        this$0.removeDialog(3);

        this$0.finishTrackInfoLoad();

        this$0.trackInfoTitle = val$item.title;

        if (trackInfo_ != null) {
            this$0.trackInfoYear = trackInfo_.year;
            this$0.trackInfoArtist = trackInfo_.artist;
            this$0.trackInfoAlbum = trackInfo_.album;
        } else {
            // Without info the track fields are cleared to empty strings, so nothing from an
            // earlier track remains.
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;

        this$0.refreshTrackInfoViews();

        // Set only after every track field has been assigned.
        this$0.showingTrackInfo = true;

        this$0.prepareTrackInfoDialog();

        this$0.showDialog(2);
    }
}
