/*
 * Both callbacks only forward to the player; neither shows a dialog or toast itself, so what the
 * user sees after a download is decided by showTrackInfo.
 */
package com.dranenix.voicesofmlbb;

/**
 * Listens for one download for the given item and keeps the item so the result can be matched to
 * it.
 */
final class Audioplayer_1587820520_105b255639TrackDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1587820520_105b255639 player;
    final AudioItem item;
    
    Audioplayer_1587820520_105b255639TrackDownloadListener(Audioplayer_1587820520_105b255639 audioplayer_1587820520_105b, AudioItem audioitem) {
        player = audioplayer_1587820520_105b;
        item = audioitem;
    }
    
    @Override
    public final void onResult(DownloadResult downloadresult) {
        // The result is passed on unchanged, with no check of its contents.
        player.showTrackInfo(item, downloadresult);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only failure codes -3 and -1 store their message. Other codes leave lastErrorHtml
        // unchanged.
        if (code == -3 || code == -1) {
            // The newest matching message wins.
            player.lastErrorHtml = url;
        }
    }
}
