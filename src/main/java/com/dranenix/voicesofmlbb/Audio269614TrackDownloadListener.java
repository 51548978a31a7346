package com.dranenix.voicesofmlbb;

/**
 * Only codes -3 and -1 keep the error message, in lastBadHtml. Resolved tracks go to the outer
 * activity.
 */
final class Audio269614TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem val$audioItem;
    final Audio269614 this$0;

    Audio269614TrackDownloadListener(Audio269614 audio269614, AudioItem audioitem)
    {
        this$0 = audio269614;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(val$audioItem, downloadresult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Other error codes are ignored here.
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = errorMessage;
        }
    }
}
