/*
 * Receives the outcome of one download and routes it back to the activity that started it. A
 * result goes to showTrackInfo with the item fixed at construction, while an error only writes
 * lastErrorHtml and never calls back into the activity.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download callback for one item. Completion shows that item's info, while an error only records a
 * message and shows nothing.
 */
final class Audio453869TrackDownloadListener implements Downloader.DownloadListener {
    final Audio453869 activity;
    final AudioItem item;

    Audio453869TrackDownloadListener(final Audio453869 listener, final AudioItem item) {
        this.activity = listener;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        // The result is paired with the item captured at construction.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        // keep the message for error codes -3 and -1 only
        if ((errorCode == -3) || (errorCode == -1)) {
            // Overwrites any earlier message. Other codes leave the previous value in place.
            activity.lastErrorHtml = message;
        }
    }
}
