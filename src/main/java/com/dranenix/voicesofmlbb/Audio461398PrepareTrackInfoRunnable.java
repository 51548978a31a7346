package com.dranenix.voicesofmlbb;

final class Audio461398PrepareTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio461398 owner;

    Audio461398PrepareTrackInfoRunnable(Audio461398 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description, leaving artist, album, year and
        // Shoutcast empty. Unlike the callback, it prepares the dialog first.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
