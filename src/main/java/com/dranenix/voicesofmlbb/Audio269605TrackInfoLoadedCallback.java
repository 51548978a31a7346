/*
 * Applies a finished track-info lookup to Audio269605. Dialog 3 is closed and finishTrackInfoLoad
 * runs, then the six track-info fields are filled from the captured item and the optional
 * TrackInfo, and dialog 2 opens.
 */
package com.dranenix.voicesofmlbb;

final class Audio269605TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio269605 owner;
  final AudioItem item;

  Audio269605TrackInfoLoadedCallback(Audio269605 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.finishTrackInfoLoad();
    this.owner.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so values from an earlier track are not shown.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast is emptied on both branches.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    // The flag is set after refreshTrackInfoViews but before prepareTrackInfoDialog.
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    // All fields are filled before showDialog(2), so the dialog reads the current track.
    this.owner.showDialog(2);
  }
}
