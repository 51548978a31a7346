/*
 * Success callback for the Audio573253 track-info lookup. It removes dialog 3, calls
 * finishTrackInfoLoad, writes the six track fields on the owner, refreshes the views and opens
 * dialog 2, so the dialog reflects the lookup result or, when it is null, just the item's title
 * and description.
 */
package com.dranenix.voicesofmlbb;

final class Audio573253TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio573253 owner;
   final AudioItem item;

   Audio573253TrackInfoLoadedCallback(Audio573253 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Title and description always come from the item. Artist, album and year come from info, or
      // are empty strings when info is null.
      this.owner.removeDialog(3);
      this.owner.finishTrackInfoLoad();
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared here.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // Refreshed once, after every field is set, so no partial state is drawn.
      this.owner.refreshTrackInfoViews();
      // The flag is set before prepareTrackInfoDialog and showDialog run.
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
