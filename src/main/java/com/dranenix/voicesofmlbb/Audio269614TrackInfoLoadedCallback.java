package com.dranenix.voicesofmlbb;

/**
 * Fills the track-info fields from the item and the returned TrackInfo, then shows dialog 2.
 */
final class Audio269614TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem val$audioItem;
    final Audio269614 this$0;

    Audio269614TrackInfoLoadedCallback(Audio269614 audio269614, AudioItem audioitem)
    {
        this$0 = audio269614;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null TrackInfo blanks artist, album and year. Title and description always come from
        // the audio item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared for these items.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        // All fields are set first so the dialog shows this item's values.
        this$0.showDialog(2);
    }
}
