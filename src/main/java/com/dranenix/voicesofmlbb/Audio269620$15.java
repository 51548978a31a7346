package com.dranenix.voicesofmlbb;

final class Audio269620$15 implements StreamInfoTask.DownloadListener {
    final Audio269620 this$0;
    final AudioItem item;

    Audio269620$15(Audio269620 audio, AudioItem audioitem) {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio269620.showTrackInfo(this$0, item, downloadresult);
    }

    @Override
    public final void onDownloadFailed(String s, int i) {
        // Only codes -3 and -1 record the URL as the last failed one; other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastFailedUrl = s;
        }
    }
}
