/*
 * Cooperative cancel flag: one side calls cancel, and long-running work polls isCancelled.
 */
package com.mivorio.dev601399.app1046429;

public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
