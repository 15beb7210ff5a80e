/*
 * Binder that hands a client in the same process the service object it wraps, typed as T.
 */
package com.mivorio.dev601399.app1046429;

import android.os.Binder;

public class AudioCacheServiceBinder<T> extends Binder {
    private final T service;

    public AudioCacheServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
