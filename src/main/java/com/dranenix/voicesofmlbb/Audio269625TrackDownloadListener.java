/*
 * Download callback for one item on Audio269625. A result is forwarded with the captured item to
 * showTrackInfo, and an error can only update lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Listener for the results of a track info download.
 */
final class Audio269625TrackDownloadListener implements Downloader.DownloadListener
{
    final Audio269625 owner;
    final AudioItem item;

    Audio269625TrackDownloadListener(Audio269625 audio, AudioItem item)
    {
        super();
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The owner shows the info for the item this listener was created with, not for whatever
        // item is current.
        owner.showTrackInfo(item, result);
        return;
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only these two codes store the HTML on the owner. All other codes are ignored.
        if (responseCode == -3 || responseCode == -1)
        {
            // Overwrites any earlier stored HTML, so only the most recent matching error is kept.
            owner.lastBadHtml = html;
        }
        return;
    }
}
