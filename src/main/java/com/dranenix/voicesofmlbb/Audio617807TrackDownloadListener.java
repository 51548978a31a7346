/*
 * Per-item download listener for Audio617807 that forwards a result to showTrackInfo and, for two
 * error codes only, keeps the error message in lastBadHtml; onError never shows anything itself.
 */
package com.dranenix.voicesofmlbb;

final class Audio617807TrackDownloadListener
        implements Downloader.DownloadListener {

    Audio617807TrackDownloadListener(Audio617807 audio617807, AudioItem audioitem) {
        owner = audio617807;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The track info is shown for the item captured when this listener was created.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Every other error code is ignored.
        if (code == -3 || code == -1) {
            // A later qualifying error overwrites it.
            owner.lastBadHtml = message;
        }
    }

    final Audio617807 owner;
    final AudioItem item;

}
