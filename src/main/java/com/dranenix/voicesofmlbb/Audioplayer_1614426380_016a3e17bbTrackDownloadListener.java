/*
 * Listener for one owner and one AudioItem. onResult passes the download result to
 * owner.showTrackInfo, and onError can keep the error string in owner.lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426380_016a3e17bbTrackDownloadListener
    implements Downloader.DownloadListener
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
	// Forwards the result together with the owner and item this listener was created for.
	owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 record the message. Every other code is ignored.
        if(code == -3 || code == -1)
	    owner.lastErrorHtml = url;
    }

    /**
     * Owner and item are final and set once by the constructor below, so each listener stays tied
     * to one request.
     */
    final Audioplayer_1614426380_016a3e17bb owner;
    final AudioItem item;

    Audioplayer_1614426380_016a3e17bbTrackDownloadListener(Audioplayer_1614426380_016a3e17bb audioplayer_1614426380_016a3e17bb, AudioItem audioitem)
    {
	owner = audioplayer_1614426380_016a3e17bb;
	item = audioitem;
    }
}
