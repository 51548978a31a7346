/*
 * Connects one download to Audio549284: the result is passed with the item fixed at construction
 * to showTrackInfo, while a failure can only update the owner's lastBadHtml field.
 */
package com.dranenix.voicesofmlbb;

/**
 * Forwards a finished download for the item this listener was created with. A failure shows
 * nothing.
 */
final class Audio549284AudioDownloadListener implements Downloader.DownloadListener {
    Audio549284AudioDownloadListener(Audio549284 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(DownloadResult result) {
        // The item comes from the constructor, not from the result, so each request needs its own
        // listener.
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String badHtml, int failCode) {
        // Keep the page only for failure codes -3 and -1
        if (failCode == -3 || failCode == -1) {
            // Overwrites any earlier saved page; other failure codes keep the previous one.
            owner.lastBadHtml = badHtml;
        }
    }
    private final Audio549284 owner;
    private final AudioItem item;
}
