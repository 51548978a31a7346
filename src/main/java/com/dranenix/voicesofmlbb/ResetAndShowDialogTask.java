/*
 * Runnable that removes dialog 3 from its Audio599072 owner, rebuilds the track info fields from
 * an AudioItem alone, refreshes the views and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class ResetAndShowDialogTask implements Runnable
{
    final Audio599072 owner;
    final AudioItem audioItem;

    ResetAndShowDialogTask(Audio599072 _activity, AudioItem ai) {
        owner = _activity;
        audioItem = ai;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        // Only the title and description come from the item; the other fields are set to empty
        // strings so no earlier track's values remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
