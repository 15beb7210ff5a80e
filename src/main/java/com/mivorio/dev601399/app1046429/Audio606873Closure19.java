package com.mivorio.dev601399.app1046429;

import android.widget.Toast;

final class Audio606873Closure19 implements Runnable {
	final Audio606873 activity;

	Audio606873Closure19(Audio606873 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
