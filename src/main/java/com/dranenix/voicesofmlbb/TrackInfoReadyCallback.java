package com.dranenix.voicesofmlbb;

//notifies the current activity when track info is ready
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio269563 activity;
    final AudioItem now;

    TrackInfoReadyCallback(final Audio269563 activity, final AudioItem now){
        this.activity = activity;
        this.now = now;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = now.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null){
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = now.description;
        activity.fillTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
