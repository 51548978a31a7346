/*
 * Relays one Downloader outcome to Audio269631 for the item given at construction. Unlike the
 * other screens' listeners, it sends a result to showStreamTrackInfo rather than showTrackInfo.
 */
package com.dranenix.voicesofmlbb;

final class Audio269631TrackDownloadListener implements Downloader.DownloadListener {

    final Audio269631 audio;
    final AudioItem item;

    Audio269631TrackDownloadListener(Audio269631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showStreamTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code is
        // ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
