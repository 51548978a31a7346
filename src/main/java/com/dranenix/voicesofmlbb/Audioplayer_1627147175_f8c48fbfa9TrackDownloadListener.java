/*
 * Listener holding one outer screen and one AudioItem. A download result goes to
 * outer.showTrackInfo together with that item, and an error can set outer.lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Forwards download events for one AudioItem to the outer player.
 */
final class Audioplayer_1627147175_f8c48fbfa9TrackDownloadListener implements Downloader.DownloadListener
{
	Audioplayer_1627147175_f8c48fbfa9  outer;
	AudioItem item;

    Audioplayer_1627147175_f8c48fbfa9TrackDownloadListener(Audioplayer_1627147175_f8c48fbfa9  audioplayer_1627147175_f8c48fbfa, AudioItem audioItem )
    {
    super();
    
    outer = audioplayer_1627147175_f8c48fbfa;
    item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        // The item is the one given at construction, so each result stays matched to its own
        // request even when several listeners exist at once.
        outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only statuses -3 and -1 store their message in lastErrorHtml. Other statuses are
        // ignored.
        if (code == -3 || code == -1){
            outer.lastErrorHtml = url;
            }
    }
}
