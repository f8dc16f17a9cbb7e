/*
 * Handles native player events for an alarm intro clip. Start, buffering, pause and resume all
 * keep the UI in the paused-radio state. A stop decides whether the controller continues the alarm
 * intro, passing a flag that tells it whether playback ended in error.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

    public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 7;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }

    @Override
    public boolean onStopNative(int stopContext, int stopTime) {
        boolean accepted = false;

        // Stop context: 0 user, 1 end of play, 3 error
        if (stopContext == 0) {
            // A user stop only logs the event; unlike end of play and error, it does not call
            // continueAlarmIntro.
            accepted = true;
            LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
        } else if (stopContext == 1) {
            // End of play (1) continues with false and error (3) with true. Other contexts, such
            // as interrupt (2), match no branch and return false.
            accepted = true;
            audioServiceController.continueAlarmIntro(false);
        } else if (stopContext == 3) {
            accepted = true;
            audioServiceController.continueAlarmIntro(true);
        }
        return accepted;
    }

    @Override
    public boolean onBufferingNative() {
        // Buffering shows the paused-radio state rather than a buffering state, the same as the
        // other callbacks in this filter.
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Alarm Intro");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }

    @Override
    public boolean onPauseNative(int pauseTime) {
        audioServiceController.log("Paused Alarm intro");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Alarm intro");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }
}
