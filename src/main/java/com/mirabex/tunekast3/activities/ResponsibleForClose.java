/*
 * A single callback, closeActivity, for an object able to close an activity.
 */
package com.mirabex.tunekast3.activities;

public interface ResponsibleForClose {
    void closeActivity();
}
