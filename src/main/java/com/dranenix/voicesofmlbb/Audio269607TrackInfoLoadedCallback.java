package com.dranenix.voicesofmlbb;

final class Audio269607TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio269607          this$0;
  final AudioItem            val$item;

  Audio269607TrackInfoLoadedCallback(Audio269607 la, AudioItem ai) {
    this$0 = la;
    val$item = ai;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {

    // Dialog 3 is removed before dialog 2 is shown below.
    this$0.removeDialog(3);

      // Reset first so no value from a previous track remains.
      this$0.resetTrackInfo();
      this$0.trackInfoTitle = val$item.title;
    // Without track info, artist, album and year are empty strings rather than null. The title and
    // description always come from the item.
    if(ti != null){
      this$0.trackInfoArtist = ti.artist;
      this$0.trackInfoAlbum = ti.album;
      this$0.trackInfoYear = ti.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
      this$0.prepareTrackInfoDialog();
      this$0.showingTrackInfo = true;
      this$0.refreshTrackInfoView();
      this$0.showDialog(2);
  }
}
