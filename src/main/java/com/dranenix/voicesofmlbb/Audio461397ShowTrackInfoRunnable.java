/*
 * Shows dialog 2 for one item without any looked-up track info. After closing dialog 3 and calling
 * finishTrackInfoLoad, it calls prepareTrackInfoDialog before writing the fields, while
 * Audio461397TrackInfoLoadedCallback calls it after. The views are then refreshed and
 * showingTrackInfo is set before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

    /**
     * This path shows only the item's title and description, clearing every other field so nothing
     * from a previous track remains.
     */
    final class Audio461397ShowTrackInfoRunnable implements Runnable {
        final Audio461397 owner;
        final AudioItem item;

        Audio461397ShowTrackInfoRunnable(Audio461397 audio, AudioItem items) {
            owner = audio;
            item = items;
        }

        @Override
        public final void run() {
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
