package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426380_016a3e17bb$16 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown only after
        // infoReady is set.
        owner.removeDialog(3);
	Audioplayer_1614426380_016a3e17bb.refreshTrackFields(owner);
        owner.infoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.uri;
	Audioplayer_1614426380_016a3e17bb.resetPlayerState(owner);
        owner.infoReady = true;
	// Called after all info fields are assigned, so listeners see the new values.
	Audioplayer_1614426380_016a3e17bb.notifyTrackChanged(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1614426380_016a3e17bb owner;
    final AudioItem item;

    Audioplayer_1614426380_016a3e17bb$16(Audioplayer_1614426380_016a3e17bb audioplayer_1614426380_016a3e17bb, AudioItem audioitem)
    {
	owner = audioplayer_1614426380_016a3e17bb;
	item = audioitem;
    }
}
