/*
 * Success path of a track-info lookup for one item. It removes dialog 3, calls
 * finishTrackInfoLoad, writes title and description from the captured item and artist, album and
 * year from info, and blanks shoutcast. It then refreshes the views, sets showingTrackInfo and
 * calls prepareTrackInfoDialog before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio454032TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio454032 owner;
    final AudioItem item;

    Audio454032TrackInfoLoadedCallback(Audio454032 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoLoad();
        this.owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog. Artist, album and year are then empty strings rather
        // than null.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        // Taken from the item on both branches, so it never depends on info.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        // The flag is set before showDialog, so dialog creation sees the track-info state.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
