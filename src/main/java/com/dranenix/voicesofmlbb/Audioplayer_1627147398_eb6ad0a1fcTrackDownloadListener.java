/*
 * Listener that ties one owner screen to one AudioItem. A finished download reaches
 * owner.showTrackInfo with that item, and selected error codes leave their message in
 * owner.lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

// anonymous Downloader.DownloadListener
final class Audioplayer_1627147398_eb6ad0a1fcTrackDownloadListener implements Downloader.DownloadListener {

    // Outer Class
    final Audioplayer_1627147398_eb6ad0a1fc owner;

    // Inner Class Fields
    final AudioItem item;

    Audioplayer_1627147398_eb6ad0a1fcTrackDownloadListener(final Audioplayer_1627147398_eb6ad0a1fc argOuter,
            final AudioItem audioItem) {
        this.owner = argOuter;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // The result is handed to the owner together with the item it was requested for.
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(final String errorMsg, final int errorCode) {
        // Only codes -3 and -1 record the message for the info dialog, and every other code is
        // ignored.
        switch (errorCode) {
            case -3:
                // fall-through
            case -1:
                // A later -3 or -1 error replaces any earlier message.
                this.owner.lastErrorHtml = errorMsg;
                break;
            default:
                // nothing to do
                break;
        }
    }
}
