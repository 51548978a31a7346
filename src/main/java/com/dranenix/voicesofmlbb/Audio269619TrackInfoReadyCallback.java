/*
 * Callback bound to one Audio269619 and one item. It removes dialog 3 and ends the load. It takes
 * title and description from the item and the rest from the TrackInfo when present. It then
 * refreshes the views, raises the flag, and prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio269619TrackInfoReadyCallback implements TrackInfoCallback {

    /**
     * Private, unlike owner, and read only in onTrackInfo.
     */
    private final AudioItem item;
    final Audio269619 owner;

    Audio269619TrackInfoReadyCallback(final Audio269619 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.trackInfoTitle = this.item.title;
        // With no info, artist, album and year all become "" through the chained assignment. The
        // shoutcast field is blank either way.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // The chained assignment evaluates right to left: trackInfoYear gets the empty string
            // first, then trackInfoArtist and trackInfoAlbum take that same value.
            owner.trackInfoAlbum =
                    owner.trackInfoArtist =
                            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        // All fields are set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
