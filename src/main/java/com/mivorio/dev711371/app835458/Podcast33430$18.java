/*
 * Removes dialog 3 and shows a long toast on the owning activity saying that track info could not
 * be fetched.
 */
package com.mivorio.dev711371.app835458;

import android.widget.Toast;

final class Podcast33430$18 implements Runnable {
    final Podcast33430 this$0;

    Podcast33430$18(Podcast33430 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
