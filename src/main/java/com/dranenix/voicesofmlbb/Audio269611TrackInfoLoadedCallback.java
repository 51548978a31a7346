/*
 * Applies a finished TrackInfo lookup to Audio269611 for the item captured at construction,
 * calling finishTrackInfoLoad before filling the six mTrackInfo fields.
 */
package com.dranenix.voicesofmlbb;

final class Audio269611TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio269611 audio;
    final AudioItem item;

    Audio269611TrackInfoLoadedCallback(Audio269611 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
    
    /**
     * Dialog 3 is removed first. All fields are set and views updated before dialog 2 opens, so it
     * shows this item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // finishTrackInfoLoad runs before any field is written.
        audio.finishTrackInfoLoad();
        audio.mTrackInfoTitle = item.title;
        // Null info clears artist, album and year so values from an earlier item don't remain.
        if(trackinfo != null)
        {
            audio.mTrackInfoArtist = trackinfo.artist;
            audio.mTrackInfoAlbum = trackinfo.album;
            audio.mTrackInfoYear = trackinfo.year;
        } else
        {
            audio.mTrackInfoArtist = "";
            audio.mTrackInfoAlbum = "";
            audio.mTrackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, and the description always comes from the item.
        audio.mTrackInfoShoutcast = "";
        audio.mTrackInfoDescription = item.description;
        
        audio.updateTrackInfoViews();
        // mShowingTrackInfo is set after updateTrackInfoViews and before prepareTrackInfoDialog
        // and showDialog(2).
        audio.mShowingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        
        audio.showDialog(2);
    }
}
