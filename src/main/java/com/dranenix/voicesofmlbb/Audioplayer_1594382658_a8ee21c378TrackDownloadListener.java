/*
 * Callback pair for one download: onResult continues the track info flow through showTrackInfo,
 * while onError shows nothing and at most stores a message.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener bound to one AudioItem; on completion the result goes back to the activity
 * together with that item.
 */
final class Audioplayer_1594382658_a8ee21c378TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1594382658_a8ee21c378 owner;

    Audioplayer_1594382658_a8ee21c378TrackDownloadListener (final Audioplayer_1594382658_a8ee21c378 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result)
    {
        // The item stored at construction is passed along with the result.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String error, final int code) {
        // Only error ids -3 and -1 store the message in lastErrorHtml; other ids are dropped.
        if (code == -3 || code == -1) {
            // Overwrites any message stored by an earlier error.
            owner.lastErrorHtml = error;
        }
    }
}
