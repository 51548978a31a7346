/*
 * Binds a download to the player and item given at construction; neither callback touches the
 * dialogs itself, leaving that to the player's showTrackInfo.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1594382920_8d494c0641TrackDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1594382920_8d494c0641 player;
    /**
     * Kept only to be passed back with the response.
     */
    final AudioItem item;

    Audioplayer_1594382920_8d494c0641TrackDownloadListener(Audioplayer_1594382920_8d494c0641 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onError(String url, int status)
    {
        // Only statuses -3 and -1 record the URL as the failing one; other statuses are ignored.
        if (status == -3 || status == -1) {
            // Each matching failure replaces the URL stored by an earlier one.
            this.player.lastErrorHtml = url;
        }
    }

    @Override
    public final void onResult(DownloadResult response)
    {
        // The response is passed on with the item it was requested for.
        this.player.showTrackInfo(this.item, response);
    }
}
