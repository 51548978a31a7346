/*
 * Listener tied to one player and one AudioItem. It forwards a download result to
 * player.showTrackInfo, and an error can store its string in the player's lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614426298_4c39a358beTrackDownloadListener
implements Downloader.DownloadListener
{
	final Audioplayer_1614426298_4c39a358be player;
	final AudioItem item;

	Audioplayer_1614426298_4c39a358beTrackDownloadListener(Audioplayer_1614426298_4c39a358be player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult r)
	{
		player.showTrackInfo(item, r);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -3 and -1 record the URL on the player. Other codes are ignored.
		if (error == -3 || error == -1) player.lastErrorHtml = url;
	}
}
