package com.dranenix.voicesofmlbb;

final class Audio453867ShowTrackInfoRunnable implements Runnable {
    final Audio453867 f$0;
    final AudioItem f$1;

    Audio453867ShowTrackInfoRunnable(final Audio453867 owner, final AudioItem val) {
        super();
        this.f$0 = owner;
        this.f$1 = val;
    }

    /**
     * Shows dialog 2 for the item with artist, album and year empty; only title and description
     * come from the item.
     */
    @Override
    public final void run() {
        this.f$0.removeDialog(3);
        this.f$0.finishTrackInfoLoad();
        this.f$0.prepareTrackInfoDialog();
        this.f$0.trackInfoTitle = this.f$1.title;
        this.f$0.trackInfoArtist = "";
        this.f$0.trackInfoAlbum = "";
        this.f$0.trackInfoYear = "";
        this.f$0.trackInfoShoutcast = "";
        this.f$0.trackInfoDescription = this.f$1.description;
        this.f$0.refreshTrackInfoViews();
        this.f$0.showingTrackInfo = true;
        this.f$0.showDialog(2);
    }
}
