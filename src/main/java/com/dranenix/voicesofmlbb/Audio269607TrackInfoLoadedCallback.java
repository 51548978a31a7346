/*
 * Applies a finished TrackInfo lookup for one item to Audio269607's track-info fields and opens
 * dialog 2, after closing dialog 3 and calling resetTrackInfo.
 */
package com.dranenix.voicesofmlbb;

final class Audio269607TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio269607          owner;
  final AudioItem            item;

  Audio269607TrackInfoLoadedCallback(Audio269607 la, AudioItem ai) {
    this.owner = la;
    this.item = ai;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {

    // Dialog 3 is removed before dialog 2 is shown below.
    owner.removeDialog(3);

      // Reset first so no value from a previous track remains.
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
    // Without track info, artist, album and year are empty strings rather than null. The title and
    // description always come from the item.
    if(ti != null){
      owner.trackInfoArtist = ti.artist;
      owner.trackInfoAlbum = ti.album;
      owner.trackInfoYear = ti.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared on this path.
    owner.trackInfoShoutcast = "";
    // The description comes from the item even when ti is non-null.
    owner.trackInfoDescription = item.description;
      // In this class prepareTrackInfoDialog runs before the flag is set, and refreshTrackInfoView
      // runs last, after every field is written.
      owner.prepareTrackInfoDialog();
      owner.showingTrackInfo = true;
      owner.refreshTrackInfoView();
      owner.showDialog(2);
  }
}
