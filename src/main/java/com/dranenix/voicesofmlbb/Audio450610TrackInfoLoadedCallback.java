/*
 * Fills the Audio450610's track fields for one AudioItem from a TrackInfo result. Title and
 * description always come from the item, artist, album and year come from the result, and the
 * shoutcast field is cleared. The views are refreshed and showingTrackInfo is set before dialog 2
 * is prepared.
 */
package com.dranenix.voicesofmlbb;

/**
 * Callback that swaps dialog 3 for dialog 2 once track info arrives.
 */
final class Audio450610TrackInfoLoadedCallback
implements TrackInfoCallback
{
   final AudioItem item;
   final Audio450610 owner;

   Audio450610TrackInfoLoadedCallback(Audio450610 audio, AudioItem audioItem)
   {
      owner = audio;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      owner.finishTrackInfoLoad();
      owner.trackTitle = item.title;
      // A null result blanks artist, album and year so values from an earlier track are not shown.
      if (trackInfo != null) {
         owner.trackArtist = trackInfo.artist;
         owner.trackAlbum = trackInfo.album;
         owner.trackYear = trackInfo.year;
      } else {
         owner.trackArtist = "";
         owner.trackAlbum = "";
         owner.trackYear = "";
      }
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      // Views are refreshed only after all six track fields hold their new values.
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      // Shown last, after every track field has been set.
      owner.showDialog(2);
   }
}
