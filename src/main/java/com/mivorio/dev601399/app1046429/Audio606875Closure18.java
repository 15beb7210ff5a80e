package com.mivorio.dev601399.app1046429;

final class Audio606875Closure18 implements java.lang.Runnable {
    final Audio606875 owner;
    final AudioItem item;

    Audio606875Closure18(Audio606875 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 is the retrieving dialog, 2 the track info dialog
        owner.removeDialog(3);
        Audio606875.access$5300(owner);
        Audio606875.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio606875.access$5100(owner);
        owner.trackInfoRequested = true;
        owner.showDialog(2);
    }
}
