/*
 * Binds an AudioService and a path so that run() later calls processPath with that path.
 */
package com.mivorio.dev601399.app1046429;

final class ServiceRunnable implements Runnable {
    final AudioService service;
    final String path;

    ServiceRunnable(AudioService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void run() {
        service.processPath(path);
    }
}
