package com.dranenix.voicesofmlbb;

final class Audioplayer_1594382920_8d494c0641$16 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1594382920_8d494c0641 player;

    Audioplayer_1594382920_8d494c0641$16(Audioplayer_1594382920_8d494c0641 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadataObj) {
        // Dialog 3 is removed first. All edit fields are filled before showDialog(2), so the
        // dialog opens with them.
        this.player.removeDialog(3);
        this.player.finishTrackInfoLoad();
        this.player.editTitle = this.item.title;
        // Null metadata leaves empty strings rather than null in the edit fields.
        if (metadataObj != null) {
            this.player.editArtist = metadataObj.artist;
            this.player.editAlbum = metadataObj.album;
            this.player.editGenre = metadataObj.genre;
        } else {
            this.player.editArtist = "";
            this.player.editAlbum = "";
            this.player.editGenre = "";
        }
        this.player.editComment = "";
        this.player.editUrl = this.item.uri;
        this.player.refreshTrackInfoViews();
        this.player.editing = true;
        this.player.prepareTrackInfoDialog();
        // show edit dialog
        this.player.showDialog(2);
    }
}
