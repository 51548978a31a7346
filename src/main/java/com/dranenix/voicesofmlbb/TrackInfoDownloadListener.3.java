package com.dranenix.voicesofmlbb;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio461397 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio461397 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult data) {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onResponse(String badHttpResponse, int statusCode) {
        // Only status codes -3 and -1 keep the response body. All other codes are ignored here.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = badHttpResponse;
        }
    }
}
