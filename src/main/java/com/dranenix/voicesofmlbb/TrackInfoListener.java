package com.dranenix.voicesofmlbb;

/**
 * Fills the owner's track info fields for one item and shows dialog 2.
 */
final class TrackInfoListener implements TrackInfoCallback
{
    final Audio599072 owner;
    final AudioItem audioItem;

    TrackInfoListener(Audio599072 _activity, AudioItem ai) {
        owner = _activity;
        audioItem = ai;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio599072.access$4600(owner);
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio599072.access$4400(owner);
        owner.showingTrackInfo = true;
        Audio599072.access$4800(owner);
        owner.showDialog(2);
    }
}
