package com.dranenix.voicesofmlbb;

final class Audio461394TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio461394 this$0;
    final AudioItem val$item;

    Audio461394TrackInfoLoadedCallback(Audio461394 activity, AudioItem item) {
      this$0 = activity;
      val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this$0.removeDialog(3);
      this$0.finishTrackInfoLoad();
      
      this$0.trackInfoTitle = val$item.title;

      // Missing track info becomes empty strings, so the info fields are never left null or
      // holding an earlier track's values.
      if (trackInfo != null) {
        this$0.trackInfoArtist = trackInfo.artist;
        this$0.trackInfoAlbum = trackInfo.album;
        this$0.trackInfoYear = trackInfo.year;
      }
      else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }

      // Always cleared, whether or not track info was found.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.uri;
      this$0.refreshTrackInfoViews();
      this$0.showingTrackInfo = true;
      this$0.prepareTrackInfoDialog();
      this$0.showDialog(2);
    }
  }
