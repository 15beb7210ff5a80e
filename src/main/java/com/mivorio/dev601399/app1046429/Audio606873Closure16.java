package com.mivorio.dev601399.app1046429;

final class Audio606873Closure16 implements Downloader.DownloadCallback {
	final Audio606873 activity;
	private final AudioItem item;

	Audio606873Closure16(Audio606873 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio606873.access$3300(activity, this.item,
				result);
	}

	@Override
	public final void onDownloadError(String id, int reason) {
		if ((reason != -3) && (reason != -1)) {
			return;
		}
		activity.downloadId = id;
	}
}
