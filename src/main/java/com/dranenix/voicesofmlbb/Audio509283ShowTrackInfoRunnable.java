/*
 * Shows dialog 2 on an Audio509283 from the captured item alone. This owner names its fields
 * trackTitle, trackArtist and so on. Title and description come from the item and the rest become
 * empty strings. refreshTrackInfoViews runs after all six are written, and showingTrackInfo is set
 * just before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio509283ShowTrackInfoRunnable implements Runnable {
  final Audio509283 activity;
  final AudioItem item;

  Audio509283ShowTrackInfoRunnable(Audio509283 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows the track info dialog without any extra track info.
   */
  @Override
  public final void run() {
    // dialog 3: loading, dialog 2: track info
    activity.removeDialog(3);
    // Same steps as the track info callback, but here the dialog is prepared before the fields
    // are set.
    activity.finishTrackInfoLoad();
    activity.prepareTrackInfoDialog();
    activity.trackTitle = item.title;
    // All fields are cleared so values from a previous track do not show.
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
