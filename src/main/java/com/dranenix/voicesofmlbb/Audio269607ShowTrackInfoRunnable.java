package com.dranenix.voicesofmlbb;

final class Audio269607ShowTrackInfoRunnable implements Runnable {
  final Audio269607          this$0;
  final AudioItem            val$item;

  Audio269607ShowTrackInfoRunnable(Audio269607 la, AudioItem li) {
    this$0 = la;
    val$item = li;
  }

  @Override
  public final void run() {
    // Fallback that shows only the item's own title and description in dialog 2.
    this$0.removeDialog(3);
    // Reset before the fields are filled, so nothing from a previous track remains.
    this$0.resetTrackInfo();
    this$0.refreshTrackInfoView();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.prepareTrackInfoDialog();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
