package com.dranenix.voicesofmlbb;

final class Audio461395TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio461395 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Null trackinfo blanks artist, album and year. Shoutcast is always cleared, and title and
        // description always come from the item.
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoad();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
        	this$0.trackInfoArtist = trackinfo.artist;
        	this$0.trackInfoAlbum = trackinfo.album;
        	this$0.trackInfoYear = trackinfo.year;
        } else
        {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after showingTrackInfo is set; Audio461395ShowTrackInfoRunnable calls it before
        // filling the fields.
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio461395TrackInfoLoadedCallback(Audio461395 Audio461395, AudioItem audioitem)
    {
    	this$0=Audio461395;
    	val$item= audioitem;
    }
}
