/*
 * The caller's view of one request: cancel, pause and the status checks act on its
 * HttpRequestTask.
 */
package com.zentero.framework.http;

/**
 * What a caller holds for one request.
 */
public interface RequestHandle {

    void cancel();

    void setPaused(boolean paused);

    boolean isDone();

    boolean isCancelled();

    /**
     * Forwards to its task; with no task it does nothing and reports done.
     */
    class RequestHandleBase implements RequestHandle {
        /**
         * May be null; each method below guards against that.
         */
        private final HttpRequestTask task;

        RequestHandleBase(HttpRequestTask task) {
            this.task = task;
        }

        public void cancel() {
            if (task != null) {
                task.cancel();
            }
        }

        public void setPaused(boolean paused) {
            if (task != null) {
                task.setPaused(paused);
            }
        }

        /**
         * A null task counts as done and never cancelled, so RequestRegistry drops such a handle
         * the next time it prunes.
         */
        public boolean isDone() {
            return task == null || task.isDone();
        }

        public boolean isCancelled() {
            return task != null && task.isCancelled();
        }
    }
}
