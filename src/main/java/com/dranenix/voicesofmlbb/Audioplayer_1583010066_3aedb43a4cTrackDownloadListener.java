package com.dranenix.voicesofmlbb;

/**
 * Routes download callbacks for the item captured when the listener was created.
 */
final class Audioplayer_1583010066_3aedb43a4cTrackDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1583010066_3aedb43a4c this$0;
    final AudioItem val$item;

    Audioplayer_1583010066_3aedb43a4cTrackDownloadListener(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this$0 = audioplayer_1583010066_3aedb43a4c;
        val$item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message. Other error codes are dropped.
        if (i == -3 || i == -1) {
            this$0.lastErrorHtml = s;
        }
    }
}
