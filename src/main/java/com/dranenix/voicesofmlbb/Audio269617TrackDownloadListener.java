/*
 * Download callback for one item on Audio269617. Results go with the captured item to
 * showTrackInfo, and errors can only update lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269617TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269617 audio;
    final AudioItem item;

    Audio269617TrackDownloadListener(Audio269617 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult response) {
        audio.showTrackInfo(item, response);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep their message. All other codes are dropped silently.
        if (code == -3 || code == -1)
        {
            // A later matching error overwrites the stored text.
            audio.lastErrorHtml = url;
        }
    }
}
