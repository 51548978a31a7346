/*
 * Per-item download listener for Audio564592: onResult hands the item and result to showTrackInfo,
 * and onError may copy the HTML into lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Forwards a finished download to the activity. An error only records the page text for two codes
 * and leaves earlier text untouched otherwise.
 */
final class Audio564592TrackDownloadListener implements Downloader.DownloadListener
{
    final Audio564592 activity;
    final AudioItem item;

    Audio564592TrackDownloadListener(Audio564592 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The item is the one captured at construction, so one listener serves exactly one
        // request's item.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // keep the text only for codes -3 and -1
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
