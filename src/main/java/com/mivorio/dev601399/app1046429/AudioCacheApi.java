/*
 * Service calls a bound client makes: choose the current cache file, then queue a URL for
 * download.
 */
package com.mivorio.dev601399.app1046429;

import android.app.PendingIntent;

public interface AudioCacheApi {
    void setCurrentFile(String name);

    boolean enqueueDownload(String fromUri, boolean allowDuplicates, boolean autoplay, PendingIntent autoplayIntent);
}
