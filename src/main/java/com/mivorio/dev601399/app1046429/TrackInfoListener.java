/*
 * Receives metadata that TrackInfo.Retriever read, on the main thread.
 */
package com.mivorio.dev601399.app1046429;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
