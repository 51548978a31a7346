/*
 * Per-item download listener for Audio573254: onResult passes the item captured at construction
 * and the result to showTrackInfo, and onError can at most store the response in lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener tied to one item. Completion is handed back to the activity with that item.
 */
final class Audio573254TrackDownloadListener
        implements Downloader.DownloadListener {

    Audio573254TrackDownloadListener(Audio573254 audio573254, AudioItem audioitem) {
        outer = audio573254;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String response, int code) {
        // Only responses with code -3 or -1 are kept in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            // Overwrites an earlier stored response; nothing is shown to the user here.
            outer.lastBadHtml = response;
        }
    }

    final Audio573254 outer;
    final AudioItem item;
}
