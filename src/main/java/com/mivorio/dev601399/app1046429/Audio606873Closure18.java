package com.mivorio.dev601399.app1046429;

final class Audio606873Closure18 implements Runnable {
	final Audio606873 activity;
	private final AudioItem item;

	Audio606873Closure18(Audio606873 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio606873.access$5300(activity);
		Audio606873.access$5500(activity);
		activity.trackUrl = this.item.url;
		activity.trackTitle = "";
		activity.trackAuthor = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackLink = this.item.link;
		Audio606873.access$5100(activity);
		activity.audioBrowsing = true;
		activity.showDialog(2);
	}
}
