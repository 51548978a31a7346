package com.dranenix.voicesofmlbb;

/**
 * Fallback with no tags: it sets the same fields as $16, but all tag strings are empty.
 */
final class Audioplayer_1627147175_f8c48fbfa9$17 implements Runnable
{
	Audioplayer_1627147175_f8c48fbfa9  outer;
	AudioItem item;

    Audioplayer_1627147175_f8c48fbfa9$17(Audioplayer_1627147175_f8c48fbfa9  audioplayer_1627147175_f8c48fbfa, AudioItem audioItem )
    {
    super();
    
    outer = audioplayer_1627147175_f8c48fbfa;
    item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1627147175_f8c48fbfa9.access$4600(outer);
        // Unlike $16, access$4800 runs here before the fields and trackInfoLoaded are set.
        Audioplayer_1627147175_f8c48fbfa9.access$4800(outer);
        outer.infoName = item.name;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1627147175_f8c48fbfa9.access$4400(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
