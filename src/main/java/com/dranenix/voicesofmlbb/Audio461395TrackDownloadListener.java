/*
 * Forwards one download's outcome to the owner. onResult passes the result to showTrackInfo with
 * the item captured at construction, and onError can only write lastBadHtml. The switch has no
 * default, so codes other than -3 and -1 do nothing.
 */
package com.dranenix.voicesofmlbb;

final class Audio461395TrackDownloadListener
    implements Downloader.DownloadListener
{

    final Audio461395 owner;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult jobresult)
    {
        owner.showTrackInfo(item, jobresult);
    }

    @Override
    public final void onError(String errorMessage, int statusCode)
    {
    	// Only status codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
    	switch (statusCode)
        {
	        case -3:
	        case -1:
	        	owner.lastBadHtml=errorMessage;
	        break;
        }
    }
    Audio461395TrackDownloadListener(Audio461395 Audio461395, AudioItem audioitem)
    {
    	this.owner=Audio461395;
    	this.item= audioitem;
    }
}
