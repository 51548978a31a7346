/*
 * Completes a track info lookup on an Audio509283 for the captured item. After dialog 3 is removed
 * and finishTrackInfoLoad runs, trackTitle and trackDescription are taken from the item. Artist,
 * album and year come from trackInfo, or are emptied when it is null, and then the views are
 * refreshed. showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio509283TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio509283 activity;
  final AudioItem item;

  Audio509283TrackInfoLoadedCallback(Audio509283 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fills the track fields from the received track info and shows the track info dialog.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // dialog 3: loading, dialog 2: track info
    activity.removeDialog(3);
    // Any running download task is cancelled before the dialog is shown.
    activity.finishTrackInfoLoad();
    // The title comes from the item on both branches, so a TrackInfo never changes it.
    activity.trackTitle = item.title;
    // if track info is parsed successfully, display it
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      // Fields are cleared to empty strings rather than left as they were, so no values from a
      // previous track carry over.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // The shoutcast field is always cleared here.
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    // Shown last, after every track field is set and refreshed.
    activity.showDialog(2);
  }

}
