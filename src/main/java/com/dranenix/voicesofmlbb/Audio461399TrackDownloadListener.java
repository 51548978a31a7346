/*
 * Forwards a successful download for the captured item to Audio461399.showTrackInfo. On error, the
 * text passed in the url parameter is what ends up in lastBadHtml. This listener shows nothing to
 * the user.
 */
package com.dranenix.voicesofmlbb;

final class Audio461399TrackDownloadListener implements Downloader.DownloadListener {
    final Audio461399 outer;
    final AudioItem item;

    Audio461399TrackDownloadListener(Audio461399 audio461399, AudioItem audioItem) {
        outer = audio461399;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
            outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
            if(code == -3 || code == -1)
                outer.lastBadHtml = url;

    }
}
