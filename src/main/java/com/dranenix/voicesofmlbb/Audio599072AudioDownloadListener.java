/*
 * Download listener for one AudioItem in Audio599072: a result goes to showTrackInfo with that
 * item, and an error only matters for two codes, where its string is kept in lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes download results for one AudioItem back to its Audio599072 owner.
 */
final class Audio599072AudioDownloadListener implements Downloader.DownloadListener
{
    final Audio599072 owner;
    final AudioItem audioItem;

    Audio599072AudioDownloadListener(Audio599072 _activity, AudioItem ai) {
        owner = _activity;
        audioItem = ai;
    }

    @Override
    public void onResult(DownloadResult dr) {
        owner.showTrackInfo(audioItem, dr);
    }

    @Override
    public void onError(String url, int code) {
        // Keep the response of the failed requests (codes -3 and -1).
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }
}
