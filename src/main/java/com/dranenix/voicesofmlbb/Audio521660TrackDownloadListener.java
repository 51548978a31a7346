/*
 * Routes the outcome of one download back to Audio521660. Success passes the result and the item
 * captured at construction to showTrackInfo; failure shows nothing and at most records the
 * message.
 */
package com.dranenix.voicesofmlbb;

/**
 * Receives the result of downloading an audio item.
 */
final class Audio521660TrackDownloadListener implements Downloader.DownloadListener {
    final Audio521660 owner;
    final AudioItem item;

    Audio521660TrackDownloadListener(Audio521660 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorString, int errorCode)
    {
        // Only codes -3 and -1 record the message in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
        case -3: 
        case -1: 
            // Overwrites any message kept earlier; codes that skip this leave the old value in
            // place.
            owner.lastBadHtml = errorString;
            break;
        }
    }
}
