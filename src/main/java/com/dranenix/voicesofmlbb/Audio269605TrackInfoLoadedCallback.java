package com.dranenix.voicesofmlbb;

final class Audio269605TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio269605 this$0;
  final AudioItem val$a;

  Audio269605TrackInfoLoadedCallback(Audio269605 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.finishTrackInfoLoad();
    this.this$0.trackInfoTitle = this.val$a.title;
    // A null result clears artist, album and year, so values from an earlier track are not shown.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    // All fields are filled before showDialog(2), so the dialog reads the current track.
    this.this$0.showDialog(2);
  }
}
