package com.dranenix.voicesofmlbb;

/**
 * The edit dialog still opens, with only title and URL filled and the other fields blank.
 */
final class Audioplayer_1594382920_8d494c0641$17 implements Runnable {

    Audioplayer_1594382920_8d494c0641$17(Audioplayer_1594382920_8d494c0641 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;

    }

    final AudioItem item;
    final Audioplayer_1594382920_8d494c0641 player;

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Unlike the metadata path, prepareTrackInfoDialog runs here before the edit fields are set.
        this.player.finishTrackInfoLoad();
        this.player.prepareTrackInfoDialog();

        // show edit dialog anyway, without metadata
        this.player.editTitle = this.item.title;
        this.player.editArtist = "";
        this.player.editAlbum = "";
        this.player.editGenre = "";
        this.player.editComment = "";
        this.player.editUrl = this.item.uri;
        this.player.refreshTrackInfoViews();
        this.player.editing = true;
        this.player.showDialog(2);
    }
}
