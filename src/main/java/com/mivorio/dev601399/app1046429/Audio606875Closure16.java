package com.mivorio.dev601399.app1046429;

final class Audio606875Closure16 implements Downloader.DownloadCallback {
    final Audio606875 owner;
    final AudioItem item;

    Audio606875Closure16(Audio606875 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio606875.access$3300(owner, item, result);
    }

    @Override
    public final void onDownloadError(String detailMsg, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.downloadErrorDetail = detailMsg;
                break;
            default:
                break;
        }
    }
}
