/*
 * Callback that removes dialog 3, fills the owner's track info from the item and the returned
 * trackInfo, refreshes the views and opens dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269638TrackInfoCallback implements TrackInfoCallback {

    final Audio269638 owner;

    final AudioItem item;

    Audio269638TrackInfoCallback(Audio269638 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives blank artist, album and year, so the dialog still opens with only
        // the title and description.
        if (trackInfo!=null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set and the views refreshed, which is
        // the reverse of the order in Audio269638ShowInfoTask.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
