/*
 * Listener for one item's download in Audio269610. onResult hands the result and the item captured
 * at construction to showTrackInfo, while onError may store the error text in lastBadHtml and
 * otherwise does nothing.
 */
package com.dranenix.voicesofmlbb;

// Referenced classes of package com.dranenix.voicesofmlbb:
//            Audio269610, AudioItem, Downloader, DownloadResult

final class Audio269610TrackDownloadListener
    implements Downloader.DownloadListener
{

    final Audio269610 activity;
    final AudioItem item;

    @Override
    public final void onError(String text, int httpStatus)
    {
        // Only statuses -3 and -1 keep the text in lastBadHtml; other statuses are ignored.
        if(httpStatus == -3 || httpStatus == -1)
            activity.lastBadHtml = text;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The result is passed on as is, whatever the download outcome.
        activity.showTrackInfo(item, result);
    }

    /**
     * Fixes the owner and the item that every later callback reports for.
     */
    Audio269610TrackDownloadListener(Audio269610 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
