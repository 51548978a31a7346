package com.dranenix.voicesofmlbb;

import android.widget.Toast;

final class Audio573253TrackInfoErrorRunnable implements Runnable {
   final Audio573253 this$0;

   Audio573253TrackInfoErrorRunnable(Audio573253 this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
