/*
 * Holds the activity and the item fixed at construction, so each download result is passed to
 * showTrackInfo paired with the item that started it; errors touch only the owner's lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Routes download callbacks for the item captured when the listener was created.
 */
final class Audioplayer_1583010066_3aedb43a4cTrackDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1583010066_3aedb43a4c owner;
    final AudioItem item;

    Audioplayer_1583010066_3aedb43a4cTrackDownloadListener(Audioplayer_1583010066_3aedb43a4c audioplayer_1583010066_3aedb43a4c, AudioItem audioitem) {
        this.owner = audioplayer_1583010066_3aedb43a4c;
        this.item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the message. Other error codes are dropped.
        if (code == -3 || code == -1) {
            // A later matching error overwrites the earlier message, and nothing here clears it.
            owner.lastErrorHtml = url;
        }
    }
}
