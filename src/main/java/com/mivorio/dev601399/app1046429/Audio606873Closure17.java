package com.mivorio.dev601399.app1046429;

final class Audio606873Closure17 implements TrackInfoListener {
	final Audio606873 activity;
	private final AudioItem item;

	Audio606873Closure17(Audio606873 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio606873.access$5300(activity);
		activity.trackUrl = this.item.url;
		if (info != null) {
			activity.trackTitle = info.title;
			activity.trackAuthor = info.author;
			activity.trackGenre = info.genre;
		} else {
			activity.trackTitle = "";
			activity.trackAuthor = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackLink = this.item.link;
		Audio606873.access$5100(activity);
		activity.audioBrowsing = true;
		Audio606873.access$5500(activity);
		activity.showDialog(2);
	}
}
