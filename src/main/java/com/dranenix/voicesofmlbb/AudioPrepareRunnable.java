/*
 * Shows item info on the owner without tag data: removes dialog 3, sets title and description from
 * the item, blanks the other fields, then shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class AudioPrepareRunnable implements Runnable {
    final Audio532844 owner;
    final AudioItem item;
    
    AudioPrepareRunnable(Audio532844 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLoad();
        owner.prepareTrackInfoDialog();
        
        owner.trackInfoTitle = item.title;
        
        // Blanking overwrites values left from an earlier track.
        owner.trackInfoArtist = "";

        owner.trackInfoAlbum = "";

        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = item.description;
        
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
