/*
 * Base for the handlers of media events, one per context. Stream events arrive through the Clib
 * callbacks and file events through the Native ones. Subclasses pick their context with
 * getFilterContext, and getName labels them in the log when they refuse an event.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Turns the media service's events into UI updates for one filter context. Each event answers
 * whether it was accepted; an event a filter does not override is not.
 */
public abstract class MediaServiceFilter {

    /**
     * The controller that a subclass can act on from its callbacks.
     */
    protected final AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    public abstract int getFilterContext();

    public abstract String getName();

    public boolean onBufferingClib() {
        return false;
    }

    public boolean onStreamBuffering(int percent) {
        return false;
    }

    public boolean onStartClib() {
        return false;
    }

    public boolean onStopClib(int stopContext) {
        return false;
    }

    public boolean onBufferingNative() {
        return false;
    }

    public boolean onBufferingPercentNative(int percent) {
        return false;
    }

    public boolean onStartNative() {
        return false;
    }

    /**
     * For a file, stopTime is the position in milliseconds at a user stop or an interrupt. It is 0
     * after an error or the end of play.
     */
    public boolean onStopNative(int stopContext, int stopTime) {
        return false;
    }

    public boolean onPauseNative(int pauseTime) {
        return false;
    }

    public boolean onResumeNative() {
        return false;
    }
}
