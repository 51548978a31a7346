/*
 * Runnable for Audio269564's path without a lookup result: it removes dialog 3, resets track info
 * and prepares the dialog, writes the item's title and description into the owner's shared fields,
 * refreshes the views and sets showingTrackInfo before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked.
 */
final class Audio269564ShowTrackInfoRunnable implements Runnable {
  final Audio269564 owner;
  final AudioItem item;

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    // Here the dialog is prepared before the fields are filled, unlike the TrackInfoCallback path.
    owner.prepareTrackDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  Audio269564ShowTrackInfoRunnable(Audio269564 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }
}
