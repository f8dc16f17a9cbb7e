/*
 * Sets the contract for objects that ObjectManager's callers drive through a fixed lifecycle:
 * configure with parameters, initialize, check readiness, dispose, and report an int name.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

public class ObjectManager {

    /**
     * An object the app configures, then initializes, and disposes when it is done with it.
     */
    public interface ManagedObject {
        void configure(Context context, Object params);

        void initialize(Context context, int initContext);

        boolean isInitialized();

        void dispose();

        int getName();
    }
}
