/*
 * Drives the UI and controller state for a pre-roll ad that plays before the radio stream,
 * reacting to native player callbacks inherited from MediaServiceFilter. A start clears the
 * stream-interrupt flag and shows the playing state. Stop, pause and resume hand control back to
 * the controller, which either records the pre-roll as finished or runs the next play. Every
 * callback here returns true except buffering, which returns true only while something other than
 * radio is playing. All shared state lives in the AudioServiceController passed to the
 * constructor.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

    public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        // Context value 2 sets this filter apart from the other filters shown, which return 0, 1,
        // 4, 6 and 7.
        return 2;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }

    @Override
    public boolean onBufferingNative() {
        boolean accepted = false;

        // The buffering UI is shown only when isPlayingNotRadio is true; otherwise nothing changes
        // and false is returned.
        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
            accepted = true;
        }

        return accepted;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: ad before stream");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);

        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int stopTime) {
        audioServiceController.log("Stop ad before stream");
        // Acts only while the state controller still reports pre-roll processing, so a stop after
        // the ad has finished or before it started is just logged.
        if (audioServiceController.getStateController().isProcessingPreRollAudio()) {
            // Cleared before the context is examined, so even an unknown stop context leaves the
            // ad marked as not played.
            audioServiceController.getStateController().setAudioAdPlayed(false);
            audioServiceController.log("Stopping Ad Audio....");
            // Stop context: 0 user, 1 end of play, 2 interrupt, 3 error
            if (stopContext == 2) {
                audioServiceController.log("Ad Audio Stop by interupt");
                // Interrupt and user stop both pause the UI and finish with the last two arguments
                // false; only the interrupt path also raises the stream-interrupt flag.
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            } else if (stopContext == 0) {
                audioServiceController.log("Ad Audio Stop by user");
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            } else if (stopContext == 1) {
                audioServiceController.log("Ad Audio Stop by end");
                // End of play and error differ from interrupt and user stop by passing true as the
                // last argument and leaving the UI unchanged.
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            } else if (stopContext == 3) {
                audioServiceController.log("Ad Audio Stop by error");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            } else {
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int pauseTime) {
        audioServiceController.log("Paused ad before strea - call finished");

        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        // A pause ends the pre-roll the same way a user stop does. The finish time comes from
        // elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock changes.
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: ad before stream - call next");
        audioServiceController.runNextPlay();

        return true;
    }
}
