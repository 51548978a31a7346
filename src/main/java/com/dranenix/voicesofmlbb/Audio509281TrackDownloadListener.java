/*
 * Download listener for one Audio509281 and one item. onResult hands the result and the captured
 * item to showTrackInfo, so the owner is told which item the download belongs to. onError can only
 * change lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes the download result for the captured item on to the activity.
 */
final class Audio509281TrackDownloadListener implements Downloader.DownloadListener
{
    final Audio509281 owner;
    final AudioItem item;
    
    Audio509281TrackDownloadListener(final Audio509281 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult sResult) {
        this.owner.showTrackInfo(this.item, sResult);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the HTML; other errors are dropped.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
