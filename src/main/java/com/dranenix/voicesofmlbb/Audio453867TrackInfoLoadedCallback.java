package com.dranenix.voicesofmlbb;

final class Audio453867TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio453867 f$0;
    final AudioItem f$1;

    Audio453867TrackInfoLoadedCallback(final Audio453867 owner, final AudioItem val) {
        super();
        this.f$0 = owner;
        this.f$1 = val;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before the track info is rebuilt and dialog 2 shown.
        this.f$0.removeDialog(3);
        this.f$0.finishTrackInfoLoad();
        this.f$0.trackInfoTitle = this.f$1.title;
        // A null info still shows the dialog, with artist, album and year left empty.
        if (info != null) {
            this.f$0.trackInfoArtist = info.artist;
            this.f$0.trackInfoAlbum = info.album;
            this.f$0.trackInfoYear = info.year;
        }
        else {
            this.f$0.trackInfoArtist = "";
            this.f$0.trackInfoAlbum = "";
            this.f$0.trackInfoYear = "";
        }
        this.f$0.trackInfoShoutcast = "";
        this.f$0.trackInfoDescription = this.f$1.description;
        this.f$0.refreshTrackInfoViews();
        this.f$0.showingTrackInfo = true;
        this.f$0.prepareTrackInfoDialog();
        this.f$0.showDialog(2);
    }
}
