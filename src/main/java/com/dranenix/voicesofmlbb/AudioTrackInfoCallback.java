/*
 * Shows tag data for an item: removes dialog 3, copies title and description from the item and
 * artist, album and year from the trackInfo, then refreshes the views and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio532844 owner;
    final AudioItem item;
    
    AudioTrackInfoCallback(Audio532844 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        String noTagsString = "";
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = noTagsString;
            owner.trackInfoAlbum = noTagsString;
            owner.trackInfoYear = noTagsString;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
