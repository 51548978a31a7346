package com.dranenix.voicesofmlbb;

final class Audio461394$16 implements TrackInfoCallback {
    final Audio461394 this$0;
    final AudioItem val$item;

    Audio461394$16(Audio461394 activity, AudioItem item) {
      this$0 = activity;
      val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this$0.removeDialog(3);
      Audio461394.access$4600(this$0);
      
      this$0.infoTitle = val$item.title;

      // Missing track info becomes empty strings, so the info fields are never left null or
      // holding an earlier track's values.
      if (trackInfo != null) {
        this$0.infoArtist = trackInfo.artist;
        this$0.infoAlbum = trackInfo.album;
        this$0.infoYear = trackInfo.year;
      }
      else {
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
      }

      // Always cleared, whether or not track info was found.
      this$0.infoComment = "";
      this$0.infoPath = val$item.path;
      Audio461394.access$4400(this$0);
      this$0.showingTrackInfo = true;
      Audio461394.access$4800(this$0);
      this$0.showDialog(2);
    }
  }
