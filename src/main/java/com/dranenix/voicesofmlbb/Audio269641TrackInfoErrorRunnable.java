package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio269641TrackInfoErrorRunnable implements Runnable {
   final Audio269641 this$0;

   Audio269641TrackInfoErrorRunnable(Audio269641 audio) {
	   this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
