package com.dranenix.voicesofmlbb;

final class Audio564593$15 implements VideoInfoLoader.Listener {
    final Audio564593 this$0;
    final AudioItem val$selectedFavorite;

    Audio564593$15(final Audio564593 this$0, final AudioItem val$selectedFavorite) {
        this.this$0 = this$0;
        this.val$selectedFavorite = val$selectedFavorite;
    }
    
    @Override
    public final void onVideoInfo(final VideoInfo yoVideo) {
        // Passes the favourite captured at creation along with the fetched video info.
        Audio564593.access$2700(this.this$0, this.val$selectedFavorite, yoVideo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the HTML; other codes are dropped.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
