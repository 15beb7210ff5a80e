package com.mivorio.dev601399.app1046429;

import android.widget.Toast;

final class Audio606875Closure19 implements java.lang.Runnable {
    final Audio606875 owner;

    Audio606875Closure19(Audio606875 owner) {
        this.owner = owner;
    }

    //Remove the progress dialog and show an error
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
