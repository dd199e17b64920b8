/*
 * Broadcast receiver whose onReceive is empty, so incoming broadcasts have no effect.
 */
package com.mivorio.dev711371.app835458;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
