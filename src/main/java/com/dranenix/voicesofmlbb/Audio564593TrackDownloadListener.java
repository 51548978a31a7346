/*
 * Per-item download listener for Audio564593: a completed download goes to showTrackInfo with the
 * AudioItem captured as selectedFavorite, and a failure may only store the given string in
 * lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio564593TrackDownloadListener implements Downloader.DownloadListener {
    final Audio564593 owner;
    final AudioItem selectedFavorite;

    Audio564593TrackDownloadListener(final Audio564593 owner, final AudioItem selectedFavorite) {
        this.owner = owner;
        this.selectedFavorite = selectedFavorite;
    }
    
    @Override
    public final void onResult(final DownloadResult yoVideo) {
        // Passes the favourite captured at creation along with the fetched stream info.
        this.owner.showTrackInfo(this.selectedFavorite, yoVideo);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 keep the HTML; other codes are dropped.
        if (code == -3 || code == -1) {
            // A later qualifying error overwrites this; other codes leave the old value.
            this.owner.lastBadHtml = url;
        }
    }
}
