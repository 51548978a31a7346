package com.dranenix.voicesofmlbb;

/**
 * Download listener bound to one AudioItem; on completion the result goes back to the activity
 * together with that item.
 */
final class Audioplayer_1594382658_a8ee21c378TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem val$item;
    final Audioplayer_1594382658_a8ee21c378 this$0;

    Audioplayer_1594382658_a8ee21c378TrackDownloadListener (final Audioplayer_1594382658_a8ee21c378 activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(final DownloadResult result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(final String error, final int errorId) {
        // Only error ids -3 and -1 store the message in lastErrorHtml; other ids are dropped.
        if (errorId == -3 || errorId == -1) {
            this$0.lastErrorHtml = error;
        }
    }
}
