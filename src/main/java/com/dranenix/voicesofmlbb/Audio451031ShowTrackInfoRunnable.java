/*
 * Runnable bound to one Audio451031 and one AudioItem. It closes dialog 3, ends the pending track
 * info load and opens dialog 2 showing only the item's title and description.
 */
package com.dranenix.voicesofmlbb;

final class Audio451031ShowTrackInfoRunnable implements Runnable {
    final Audio451031 outer;
    final AudioItem item;

    Audio451031ShowTrackInfoRunnable(Audio451031 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

            @Override
            public final void run() {
                // Used when no track info is available: title and description come from the item,
                // and every other field is emptied before dialog 2 is shown.
                outer.removeDialog(3);
                outer.finishTrackInfoLoad();
                // Here the dialog is prepared before the fields are filled, whereas the loaded
                // callback prepares it after setting showingTrackInfo.
                outer.prepareTrackInfoDialog();
                outer.trackTitle = item.title;
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
                outer.trackShoutcast = "";
                outer.trackDescription = item.description;
                outer.refreshTrackInfoViews();
                outer.showingTrackInfo = true;
                outer.showDialog(2);
            }
}
