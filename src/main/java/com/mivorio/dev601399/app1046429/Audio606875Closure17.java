package com.mivorio.dev601399.app1046429;

final class Audio606875Closure17 implements TrackInfoListener {
    final Audio606875 owner;
    final AudioItem item;

    Audio606875Closure17(Audio606875 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    //When we've got the track info, display the details
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3 is the retrieving dialog, 2 the track info dialog
        owner.removeDialog(3);
        Audio606875.access$5300(owner);
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio606875.access$5100(owner);
        owner.trackInfoRequested = true;
        Audio606875.access$5500(owner);
        owner.showDialog(2);
    }
}
