package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked.
 */
final class Audio269564$17 implements Runnable {
  final Audio269564 owner;
  final AudioItem item;

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio269564.resetTrackInfo(owner);
    // Here the dialog is prepared before the fields are filled, unlike the TrackInfoCallback path.
    Audio269564.prepareTrackDialog(owner);
    owner.title = item.title;
    owner.artist = "";
    owner.album = "";
    owner.year = "";
    owner.shoutcast = "";
    owner.description = item.description;
    Audio269564.refreshTrackViews(owner);
    owner.showingInfo = true;
    owner.showDialog(2);
  }

  Audio269564$17(Audio269564 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }
}
