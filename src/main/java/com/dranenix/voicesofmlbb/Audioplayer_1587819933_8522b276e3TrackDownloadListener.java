/*
 * Download listener created per request: it keeps the activity and the item so a result can be
 * reported for the right item, and on failure it only records a message, with no dialog or toast.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1587819933_8522b276e3TrackDownloadListener implements Downloader.DownloadListener
{
    final Audioplayer_1587819933_8522b276e3 activity;
    final AudioItem item;
    
    Audioplayer_1587819933_8522b276e3TrackDownloadListener(final Audioplayer_1587819933_8522b276e3 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // Passes the finished download to the activity together with the item it belongs to.
        this.activity.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only messages with code -3 or -1 are kept in lastErrorHtml; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            // A later -3 or -1 error replaces the earlier stored message.
            this.activity.lastErrorHtml = message;
        }
    }
}
