package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426380_016a3e17bb$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
	Audioplayer_1614426380_016a3e17bb.refreshTrackFields(owner);
	// Here notifyTrackChanged runs before the info fields are assigned, unlike in the TrackInfo
	// callback.
	Audioplayer_1614426380_016a3e17bb.notifyTrackChanged(owner);
        // Only the title and path come from the item. The remaining fields are cleared to empty
        // strings.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.uri;
	Audioplayer_1614426380_016a3e17bb.resetPlayerState(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }

    final Audioplayer_1614426380_016a3e17bb owner;
    final AudioItem item;

    Audioplayer_1614426380_016a3e17bb$17(Audioplayer_1614426380_016a3e17bb audioplayer_1614426380_016a3e17bb, AudioItem audioitem)
    {
	owner = audioplayer_1614426380_016a3e17bb;
	item = audioitem;
    }
}
