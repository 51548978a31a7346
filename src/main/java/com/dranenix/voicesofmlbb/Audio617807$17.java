package com.dranenix.voicesofmlbb;

final class Audio617807$17
        implements Runnable {

    Audio617807$17(Audio617807 audio617807, AudioItem audioitem) {
        owner = audio617807;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This shows only title and description and blanks every other field. Unlike the callback
        // path, it prepares the dialog before filling the fields.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio617807 owner;
    final AudioItem item;

}
