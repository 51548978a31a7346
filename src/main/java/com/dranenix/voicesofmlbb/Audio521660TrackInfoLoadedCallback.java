/*
 * Success path of the track-info lookup in Audio521660. It closes dialog 3, calls
 * finishTrackInfoLoad, fills the owner's trackInfo fields from the item and the optional
 * TrackInfo, refreshes the views and then opens dialog 2. Field writes, refreshTrackInfoViews and
 * showingTrackInfo all come before prepareTrackInfoDialog and showDialog(2), so those calls see
 * this track's values.
 */
package com.dranenix.voicesofmlbb;

/**
 * Displays the track info once it has been read, or empty
 * fields if there is none.
 */
final class Audio521660TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio521660 owner;
    final AudioItem item;

    Audio521660TrackInfoLoadedCallback(Audio521660 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = item.title;
        // With null info the fields are set to empty strings, so no values from a previously shown
        // track appear in dialog 2.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";                    
        }
        // Cleared on both branches, whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2); 
    }
}
