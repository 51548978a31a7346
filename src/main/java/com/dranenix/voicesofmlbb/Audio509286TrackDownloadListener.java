/*
 * Links a Downloader to one Audio509286 and its currentTrack. A result is passed to showTrackInfo
 * together with currentTrack. An error changes nothing but lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio509286TrackDownloadListener implements Downloader.DownloadListener {
    final Audio509286 audio ;
    final AudioItem currentTrack;
    Audio509286TrackDownloadListener(Audio509286 audio, AudioItem currentTrack) {
        this.audio = audio ;
        this.currentTrack = currentTrack;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.audio.showTrackInfo(currentTrack, result);
    }

    @Override
    public final void onError(String html, int httpResult) {
        // Only results -3 and -1 keep the html in lastBadHtml. Other errors are dropped without
        // any UI feedback.
        if (httpResult == -3 || httpResult == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
