package com.dranenix.voicesofmlbb;

/**
 * Replaces dialog 3 with dialog 2, filled from the track info.
 */
final class Audio269564$16 implements TrackInfoCallback {
  final Audio269564 owner;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    Audio269564.resetTrackInfo(owner);
    owner.title = item.title;
    // When info is null, artist, album and year are blanked. Title and description always come
    // from the item.
    if (info != null) {
      owner.artist = info.artist;
      owner.album = info.album;
      owner.year = info.year;
    } else {
      owner.artist = "";
      owner.album = "";
      owner.year = "";
    }
    owner.shoutcast = "";
    owner.description = item.description;
    Audio269564.refreshTrackViews(owner);
    owner.showingInfo = true;
    // The fields and views are set before the dialog is prepared and shown.
    Audio269564.prepareTrackDialog(owner);
    owner.showDialog(2);
  }

  Audio269564$16(Audio269564 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }
}
