package com.dranenix.voicesofmlbb;

final class Audio269629TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269629 this$0;
    final AudioItem val$item;

    Audio269629TrackDownloadListener(Audio269629 audio269629, AudioItem audioitem) {
        this$0 = audio269629;
        val$item = audioitem;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3) {
            this$0.lastBadHtml = html;
            return;
        }
        if (code == -1) {
            this$0.lastBadHtml = html;
            return;
        } else {
            return;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        this$0.showTrackInfo(val$item, downloadresult);
    }
}
