package com.dranenix.voicesofmlbb;

/**
 * Passes download results for one AudioItem back to its Audio599072 owner.
 */
final class AudioDownloadListener implements Downloader.DownloadListener
{
    final Audio599072 owner;
    final AudioItem audioItem;

    AudioDownloadListener(Audio599072 _activity, AudioItem ai) {
        owner = _activity;
        audioItem = ai;
    }

    @Override
    public void onResult(DownloadResult dr) {
        Audio599072.access$2700(owner, audioItem, dr);
    }

    @Override
    public void onResponse(String s, int i) {
        // Keep the response of the failed requests (codes -3 and -1).
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
