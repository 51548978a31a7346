package com.dranenix.voicesofmlbb;

final class Audio564593TrackDownloadListener implements Downloader.DownloadListener {
    final Audio564593 this$0;
    final AudioItem val$selectedFavorite;

    Audio564593TrackDownloadListener(final Audio564593 this$0, final AudioItem val$selectedFavorite) {
        this.this$0 = this$0;
        this.val$selectedFavorite = val$selectedFavorite;
    }
    
    @Override
    public final void onResult(final DownloadResult yoVideo) {
        // Passes the favourite captured at creation along with the fetched stream info.
        this.this$0.showTrackInfo(this.val$selectedFavorite, yoVideo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the HTML; other codes are dropped.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
