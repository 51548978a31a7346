package com.dranenix.voicesofmlbb;

/**
 * Passes the download result for the captured item on to the activity.
 */
final class Audio509281TrackDownloadListener implements Downloader.DownloadListener
{
    final Audio509281 this$0;
    final AudioItem val$item;
    
    Audio509281TrackDownloadListener(final Audio509281 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final DownloadResult sResult) {
        this.this$0.showTrackInfo(this.val$item, sResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the HTML; other errors are dropped.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
