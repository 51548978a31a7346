package com.dranenix.voicesofmlbb;

final class Audio454032$15 implements StreamInfoTask.DownloadListener {
    final Audio454032 this$0;
    final AudioItem val$item;

    Audio454032$15(Audio454032 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Audio454032.access$2700(this.this$0, this.val$item, result);
    }

    @Override
    public final void onDownloadError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML on the activity as lastHtml. Any other
        // code is dropped without action.
        switch (error) {
            case -3:
            case -1:
                this.this$0.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
