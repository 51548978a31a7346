package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1627147175_f8c48fbfa9$16 implements TrackInfoCallback
{
	Audioplayer_1627147175_f8c48fbfa9  outer;
	AudioItem item;

    Audioplayer_1627147175_f8c48fbfa9$16(Audioplayer_1627147175_f8c48fbfa9  audioplayer_1627147175_f8c48fbfa, AudioItem audioItem )
    {
    super();
    
    outer = audioplayer_1627147175_f8c48fbfa;
    item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.finishTrackInfoLoad();
        outer.infoName = item.title;
        // A missing TrackInfo leaves the tag fields as empty strings rather than null.
        if (trackInfo != null)
        {
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        } else
        {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.uri;
        outer.refreshTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog, so both see the info as loaded.
        outer.trackInfoLoaded = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
