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
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 record the URL as the last failure.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }
}
