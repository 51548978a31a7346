/*
 * Listener that ties one activity to one AudioItem. Its onResult hands the download result and
 * that item to activity.showTrackInfo.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes download results for one AudioItem back to the activity that created it.
 */
final class Audioplayer_1627147575_f2e852dce8TrackDownloadListener implements Downloader.DownloadListener {
	final AudioItem item;
	final Audioplayer_1627147575_f2e852dce8 activity;
	Audioplayer_1627147575_f2e852dce8TrackDownloadListener(Audioplayer_1627147575_f2e852dce8 _outer,
                                         AudioItem item)
	{
		this.activity = _outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		activity.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Codes -3 and -1 both record the playlist id on the activity. Every other code is
		// ignored.
		switch (code) {
		case -3:
		case -1:
			// Case -3 has no statement of its own and falls through to this assignment. As the
			// last case, it needs no break.
			activity.lastErrorHtml = url;

		}
	}
}
