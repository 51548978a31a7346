package com.dranenix.voicesofmlbb;

/**
 * Leaves the same fields as InfoCallback with null trackInfo, but calls prepareTrackInfoDialog
 * before setting them rather than after.
 */
final class ResetTask implements Runnable {
    private final Audio269626 owner;
    private final AudioItem item;

    ResetTask(Audio269626 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
