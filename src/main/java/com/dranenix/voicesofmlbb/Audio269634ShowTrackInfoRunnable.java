/*
 * Fills Audio269634's track-info fields from one AudioItem only, and opens dialog 2 after closing
 * dialog 3. It is the no-lookup counterpart of Audio269634TrackInfoLoadedCallback and ends with
 * the same values as a null trackInfo there. The difference is that prepareTrackInfoDialog runs
 * before the fields are written instead of after refreshTrackInfoViews.
 */
package com.dranenix.voicesofmlbb;

final class Audio269634ShowTrackInfoRunnable
    implements Runnable
{
    final Audio269634 activity;
    final AudioItem track;
    
    
    
    Audio269634ShowTrackInfoRunnable(Audio269634 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLoad();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
