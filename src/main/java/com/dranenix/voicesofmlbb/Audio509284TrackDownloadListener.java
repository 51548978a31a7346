/*
 * Bound to one Audio509284 and one AudioItem, and onResult passes both to showTrackInfo. onError
 * writes into this owner's field lastErrorHtml, while the other owners use lastBadHtml. It does so
 * only when the code is -3 or -1.
 */
package com.dranenix.voicesofmlbb;

/**
 * Forwards the download result for one item to the outer activity and keeps the text of error
 * statuses.
 */
final class Audio509284TrackDownloadListener implements Downloader.DownloadListener {
    final Audio509284 outer;
    final AudioItem item;

    Audio509284TrackDownloadListener(Audio509284 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only statuses -3 and -1 keep their text as lastErrorHtml. All other codes are ignored.
        if ((-3 == code) || (-1 == code)) {
            outer.lastErrorHtml = url;
        }
    }
}
