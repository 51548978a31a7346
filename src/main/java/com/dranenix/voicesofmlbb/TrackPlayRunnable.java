/*
 * For Audio269559, shows dialog 2 with the item's title and description and blank artist, album,
 * year and shoutcast fields, after dismissing dialog 3.
 */
package com.dranenix.voicesofmlbb;

final class TrackPlayRunnable
implements Runnable {
    TrackPlayRunnable(Audio269559 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The dialog is prepared before the fields are set, the reverse of
        // TrackInfoLoadedCallback.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio269559 owner;
    private final AudioItem item;
}
