/*
 * Success path of a track-info lookup for one item. It removes dialog 3, calls finishTrackInfoLoad
 * and fills the fields, taking the title from the item and artist, album and year from trackInfo.
 * It then refreshes the views, sets showingTrackInfo and calls prepareTrackInfoDialog before
 * showDialog(2).
 */
package com.dranenix.voicesofmlbb;

final class Audio461394TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio461394 owner;
    final AudioItem item;

    Audio461394TrackInfoLoadedCallback(Audio461394 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.finishTrackInfoLoad();
      
      owner.trackInfoTitle = item.title;

      // Missing track info becomes empty strings, so the info fields are never left null or
      // holding an earlier track's values.
      if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      }
      else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }

      // Always cleared, whether or not track info was found.
      owner.trackInfoShoutcast = "";
      // The description field holds the item's uri on both branches, matching
      // Audio461394ShowTrackInfoRunnable.
      owner.trackInfoDescription = item.uri;
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
    }
  }
