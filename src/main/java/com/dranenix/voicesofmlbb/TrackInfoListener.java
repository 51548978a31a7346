/*
 * Callback that receives a TrackInfo result, removes dialog 3, fills the owner's track info fields
 * from the result and the AudioItem, refreshes the views and then shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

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
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = audioItem.title;
        // A null trackinfo is still shown: artist, album and year become empty strings, so the
        // views never get null values.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever trackinfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
