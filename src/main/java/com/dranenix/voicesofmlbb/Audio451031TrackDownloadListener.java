/*
 * Connects a Downloader to an Audio451031 for a single AudioItem. The item is fixed at
 * construction, so each listener serves one download.
 */
package com.dranenix.voicesofmlbb;

/**
 * Listener for one item's download. A completed result goes to showTrackInfo together with
 * that item.
 */
final class Audio451031TrackDownloadListener implements Downloader.DownloadListener {
    final Audio451031 outer;
    final AudioItem item;

    Audio451031TrackDownloadListener(Audio451031 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

            @Override
            public final void onResult(DownloadResult result) {
                outer.showTrackInfo(item, result);
            }

            @Override
            public final void onError(String url, int failCode) {
                // For fail codes -3 and -1, url is stored in lastErrorHtml; any other code
                // is ignored.
                if (failCode == -3) {
                    // Both codes write the same field, so a later kept error replaces the text of
                    // an earlier one.
                    outer.lastErrorHtml = url;
                } else if (failCode == -1) {
                    outer.lastErrorHtml = url;
                }
            }
}
