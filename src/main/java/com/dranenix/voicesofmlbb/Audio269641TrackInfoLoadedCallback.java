/*
 * Receives the track info result for one AudioItem and copies it into the owner's trackInfo
 * fields. Title and description always come from the item, and artist, album and year come from
 * the result. The owner's views are then refreshed and showingTrackInfo is set before dialog 2 is
 * prepared and shown.
 */
package com.dranenix.voicesofmlbb;

final class Audio269641TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio269641 owner;
   final AudioItem element;

   Audio269641TrackInfoLoadedCallback(Audio269641 audio, AudioItem item) {
	   this.owner = audio;
      this.element = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed first; dialog 2 opens only after every field below is set.
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLoad();
      this.owner.trackInfoTitle = this.element.title;
      // A null result still opens the dialog, with artist, album and year blanked so values from
      // an earlier track do not remain.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // The shoutcast field is cleared in both branches, because the result supplies no value for
      // it.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.element.description;
      this.owner.refreshTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
