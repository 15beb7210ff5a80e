/*
 * Declares a broadcast receiver whose onReceive is empty, so every intent it receives is ignored.
 */
package com.mivorio.dev601399.app1046429;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
