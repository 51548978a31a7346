/*
 * Listener that ties one outer screen to one AudioItem, so a later download callback can route its
 * result or error back to that screen.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener for one audio item. The result is handed to showTrackInfo on the outer
 * object.
 */
final class Audioplayer_1620050080_fa7f21d266TrackDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1620050080_fa7f21d266 outer;
    final AudioItem audioItem;

    Audioplayer_1620050080_fa7f21d266TrackDownloadListener(Audioplayer_1620050080_fa7f21d266 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        outer.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only progress values -3 and -1 record the url. All other values are ignored.
        if (code == -3 || code == -1) {
            // Any earlier lastErrorHtml value is overwritten here; on other codes the old value is
            // kept.
            outer.lastErrorHtml = url;
        }
    }
}
