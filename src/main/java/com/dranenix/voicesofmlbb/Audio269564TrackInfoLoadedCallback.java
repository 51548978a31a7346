/*
 * TrackInfoCallback for Audio269564: it removes dialog 3 and resets track info, then writes title
 * and description from the item and artist, album and year from the result. Shoutcast is always
 * blanked, and the views are refreshed and showingTrackInfo set before the dialog is prepared and
 * shown, which is later than the show runnable prepares it.
 */
package com.dranenix.voicesofmlbb;

/**
 * Replaces dialog 3 with dialog 2, filled from the track info.
 */
final class Audio269564TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio269564 owner;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // When info is null, artist, album and year are blanked. Title and description always come
    // from the item.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackViews();
    owner.showingTrackInfo = true;
    // The fields and views are set before the dialog is prepared and shown.
    owner.prepareTrackDialog();
    owner.showDialog(2);
  }

  Audio269564TrackInfoLoadedCallback(Audio269564 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }
}
