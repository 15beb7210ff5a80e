/*
 * Cancel flag that stays set once set; volatile, so a worker thread sees a cancel from another
 * thread.
 */
package com.mivorio.dev601399.app1046429;

public class SimpleCancelToken implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
