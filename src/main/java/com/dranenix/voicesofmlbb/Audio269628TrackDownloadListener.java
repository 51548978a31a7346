/*
 * Bridges one Downloader request to Audio269628 for the item given at construction. This listener
 * shows nothing to the user on error. Its only effect on error is an update to lastBadHtml, and an
 * error with code -2, for example, changes nothing at all.
 */
package com.dranenix.voicesofmlbb;

/**
 * Listener bound to one AudioItem. Ready details are passed to the outer activity together with
 * that item.
 */
final class Audio269628TrackDownloadListener
implements Downloader.DownloadListener
{

    Audio269628TrackDownloadListener(Audio269628 audio269628, AudioItem audioitem)
    {
	   
        this.outer = audio269628;
        this.item = audioitem;
       
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // downloadresult is not checked here, so whatever the Downloader passes, null included,
        // reaches showTrackInfo unchanged.
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML. Any other code leaves lastBadHtml
        // unchanged.
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
	final Audio269628 outer;
	final AudioItem item;


}
