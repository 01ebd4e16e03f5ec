/* Stand-in for xUtils 2's HttpHandler: the running request; cancel() stops it and its callbacks. */
package com.lidroid.xutils.http;

public class HttpHandler {
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
