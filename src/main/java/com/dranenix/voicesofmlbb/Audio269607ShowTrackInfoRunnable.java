/*
 * Opens Audio269607's track-info dialog for one item without a TrackInfo result, filling only the
 * title and description from that item.
 */
package com.dranenix.voicesofmlbb;

final class Audio269607ShowTrackInfoRunnable implements Runnable {
  final Audio269607          owner;
  final AudioItem            item;

  Audio269607ShowTrackInfoRunnable(Audio269607 la, AudioItem li) {
    this.owner = la;
    this.item = li;
  }

  @Override
  public final void run() {
    // Fallback that shows only the item's own title and description in dialog 2.
    owner.removeDialog(3);
    // Reset before the fields are filled, so nothing from a previous track remains.
    owner.resetTrackInfo();
    // refreshTrackInfoView runs here before the fields are set, while the TrackInfo callback runs
    // it after them.
    owner.refreshTrackInfoView();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
