/*
 * Guards work posted to a Handler with its owner's closed state, so nothing runs for an owner that
 * has shut down. Tasks are checked twice: once when they are posted and again when the looper runs
 * them. dispoce empties the handler's queue.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts to its handler while its owner is not closed; a task whose owner has closed by the time it
 * runs is dropped.
 */
public class HandlerWrapper {
    private final Handler handler;
    private final ClosableEntity owner;

    public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
        this.handler = handler;
        this.owner = owner;
    }

    public void post(final Runnable task) {
        // Checking here keeps a closed owner from queueing work at all.
        if (!owner.isClosed()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time, because the owner may close between the post and
                    // the moment the looper reaches the task.
                    if (!owner.isClosed()) {
                        task.run();
                    }
                }
            });
        }
    }

    /** Drops every task still pending. */
    public void dispoce() {
        // A null token removes every callback and message on this handler, including any posted to
        // it directly rather than through this wrapper.
        handler.removeCallbacksAndMessages(null);
    }
}
