/*
 * Binds a download to one AudioItem on an Audio269590 and passes each result to showTrackInfo with
 * that item. Errors only ever touch lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269590TrackDownloadListener implements Downloader.DownloadListener
{
    final Audio269590 activity;
    final AudioItem item;

    Audio269590TrackDownloadListener(Audio269590 audio269590, AudioItem audioitem)
    {
        activity = audio269590;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only status codes -3 and -1 record the URL as the last failure.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // The item comes from the constructor, so one listener instance serves exactly one track.
        activity.showTrackInfo(item, downloadresult);
    }
}
