/*
 * Lets HandlerWrapper ask its owner, before and after queueing, whether that owner has closed.
 */
package com.mirabex.tunekast3.utils;

public interface ClosableEntity {
    boolean isClosed();
}
