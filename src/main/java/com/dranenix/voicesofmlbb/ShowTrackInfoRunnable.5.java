package com.dranenix.voicesofmlbb;

    /**
     * This path shows only the item's title and description, clearing every other field so nothing
     * from a previous track remains.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        final Audio461397 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio461397 audio, AudioItem items) {
            owner = audio;
            item = items;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.releaseWifiLock();
            owner.releaseWakeLock();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
