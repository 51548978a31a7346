/*
 * Opens dialog 2 for one item without lookup data. Unlike the other owners' fallbacks, the
 * description field is filled from item.uri. prepareTrackInfoDialog runs before the fields are
 * written, and showingTrackInfo is set just before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

    final class Audio461394ShowTrackInfoRunnable implements Runnable {
    final Audio461394 owner;
    final AudioItem item;

    Audio461394ShowTrackInfoRunnable(Audio461394 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
    }
    
    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.finishTrackInfoLoad();
      owner.prepareTrackInfoDialog();

      // Same fields as the track-info callback, but with every detail left empty. Only the title
      // and path come from the item.
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.uri;
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }
