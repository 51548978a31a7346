/*
 * Completes a track info lookup for one item: the load is ended, title and uri come from the item,
 * artist, album and year come from the metadata when present, and the views are refreshed before
 * the dialog is prepared.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1594382920_8d494c0641TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1594382920_8d494c0641 player;

    Audioplayer_1594382920_8d494c0641TrackInfoLoadedCallback(Audioplayer_1594382920_8d494c0641 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadataObj) {
        // Dialog 3 is removed first. All info fields are filled before showDialog(2), so the
        // dialog opens with them.
        this.player.removeDialog(3);
        // The load is finished before any field is written.
        this.player.finishTrackInfoLoad();
        this.player.trackInfoTitle = this.item.title;
        // Null metadata leaves empty strings rather than null in the info fields.
        if (metadataObj != null) {
            this.player.trackInfoArtist = metadataObj.artist;
            this.player.trackInfoAlbum = metadataObj.album;
            this.player.trackInfoYear = metadataObj.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever the metadata holds.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.uri;
        this.player.refreshTrackInfoViews();
        // showingTrackInfo becomes true before prepareTrackInfoDialog runs.
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        // show info dialog
        this.player.showDialog(2);
    }
}
