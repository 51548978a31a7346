/*
 * Binds a download to one AudioItem on an Audio269594. Results go to showTrackInfo with that item,
 * and onError can only write lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269594TrackDownloadListener implements Downloader.DownloadListener {
	final Audio269594 audio;
    final AudioItem item;
	
	Audio269594TrackDownloadListener(Audio269594 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
        // Each result is forwarded unchanged, with the item fixed at construction.
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String result, int error) {
      // Only codes -3 and -1 keep the result text in lastBadHtml. Every other code is ignored.
      switch (error) {
      case -3:
      case -1:
      	audio.lastBadHtml = result;
      	break;
      default:
      	break;
      }
    }
}
