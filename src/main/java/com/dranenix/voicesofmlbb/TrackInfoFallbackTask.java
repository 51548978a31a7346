package com.dranenix.voicesofmlbb;

/**
 * Shows the track-info dialog using only the item's title and description. Unlike
 * Audio269603TrackInfoLoadedCallback, it prepares the dialog before filling the fields.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio269603 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio269603 activity, AudioItem track) {
        this.owner = activity;
        this.item = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
