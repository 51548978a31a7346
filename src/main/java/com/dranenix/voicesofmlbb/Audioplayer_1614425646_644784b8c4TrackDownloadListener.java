package com.dranenix.voicesofmlbb;

final class Audioplayer_1614425646_644784b8c4TrackDownloadListener implements com.dranenix.voicesofmlbb.Downloader.DownloadListener
{
	final Audioplayer_1614425646_644784b8c4 this$0;
	final AudioItem val$a;

	Audioplayer_1614425646_644784b8c4TrackDownloadListener(final Audioplayer_1614425646_644784b8c4 a, final AudioItem audioitem)
	{
		this$0 = a;
		val$a = audioitem;
	}

	@Override
	public final void onResult(com.dranenix.voicesofmlbb.DownloadResult downloadresult)
	{
		this$0.showTrackInfo(val$a, downloadresult);
	}

	/**
	 * Only codes -3 and -1 are kept in lastErrorHtml; all other message codes are ignored.
	 */
	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			this$0.lastErrorHtml = s;
		}
	}

}
