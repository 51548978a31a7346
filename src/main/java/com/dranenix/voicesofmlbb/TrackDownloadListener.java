/*
 * Download listener that passes a result, together with the item it was created for, to the
 * activity's showTrackInfo.
 */
package com.dranenix.voicesofmlbb;

// notifies the current activity of a new track info/download
final class TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269563 activity;
    final AudioItem now;

    TrackDownloadListener(final Audio269563 activity, final AudioItem now){
        this.activity = activity;
        this.now = now;
    }

    @Override
    public final void onResult(DownloadResult result) {
        activity.showTrackInfo(now, result);
    }

    @Override
    public final void onError(final String error, int errorType) {
        // Only error types -3 and -1 keep their error text in lastBadHtml; other errors are
        // dropped.
        if (errorType == -3
                || errorType == -1) {
            activity.lastBadHtml = error;
        }
    }
}
