package com.dranenix.voicesofmlbb;

final class Audioplayer_1594382920_8d494c0641$16 implements MetadataListener {
    final AudioItem item;
    final Audioplayer_1594382920_8d494c0641 player;

    Audioplayer_1594382920_8d494c0641$16(Audioplayer_1594382920_8d494c0641 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadataObj) {
        // Dialog 3 is removed first. All edit fields are filled before showDialog(2), so the
        // dialog opens with them.
        this.player.removeDialog(3);
        Audioplayer_1594382920_8d494c0641.access$4600(this.player);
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
        this.player.editUrl = this.item.url;
        Audioplayer_1594382920_8d494c0641.access$4400(this.player);
        this.player.editing = true;
        Audioplayer_1594382920_8d494c0641.access$4800(this.player);
        // show edit dialog
        this.player.showDialog(2);
    }
}
