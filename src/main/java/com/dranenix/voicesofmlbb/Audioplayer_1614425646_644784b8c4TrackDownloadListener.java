/*
 * Ties one download to the owner and item captured at construction; a result is forwarded to
 * showTrackInfo with that item, while errors only update the owner's lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614425646_644784b8c4TrackDownloadListener implements com.dranenix.voicesofmlbb.Downloader.DownloadListener
{
	final Audioplayer_1614425646_644784b8c4 owner;
	final AudioItem item;

	Audioplayer_1614425646_644784b8c4TrackDownloadListener(final Audioplayer_1614425646_644784b8c4 a, final AudioItem audioitem)
	{
		this.owner = a;
		this.item = audioitem;
	}

	@Override
	public final void onResult(com.dranenix.voicesofmlbb.DownloadResult downloadresult)
	{
		owner.showTrackInfo(item, downloadresult);
	}

	/**
	 * Only codes -3 and -1 are kept in lastErrorHtml; all other message codes are ignored.
	 */
	@Override
	public final void onError(String url, int code)
	{
		if (code == -3 || code == -1)
		{
			// A later matching error replaces the stored url.
			owner.lastErrorHtml = url;
		}
	}

}
