/*
 * Routes one item's download back to Audio269611. Results go to showTrackInfo with the captured
 * item, and errors with some codes store their text in mLastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download callback for one item. A result opens that item's track info.
 */
final class Audio269611TrackDownloadListener implements Downloader.DownloadListener
{
    final AudioItem item;

    Audio269611TrackDownloadListener(Audio269611 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
    
    @Override
    public final void onResult(DownloadResult result)
    {
        // The item passed is the one captured at construction.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the message. Other codes are ignored.
        if(code == -3 || code == -1)
            audio.mLastErrorHtml = url;
    }

    // Instance variables
    final Audio269611 audio;
}
