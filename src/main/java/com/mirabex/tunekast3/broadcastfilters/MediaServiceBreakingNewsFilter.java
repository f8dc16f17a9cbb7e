/*
 * Handles native player events for breaking-news audio, with the same structure as the pre-roll ad
 * filter plus a periodic UI update timer and a breaking-news playing flag on the controller. A
 * start clears the interrupt flag, shows the playing state and sets the playing flag. A stop first
 * halts the timer, then either finishes the news or calls playBreakingNews again. A pause finishes
 * the news, and a resume asks the controller to run the next play.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

    public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 4;
    }

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }

    @Override
    public boolean onBufferingNative() {
        boolean accepted = false;

        // Buffering is claimed only when isPlayingNotRadio is true; otherwise false is returned
        // with no UI change.
        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
            accepted = true;
        }

        return accepted;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: breaking news");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
        audioServiceController.setBreakingNewsPlaying(true);

        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int stopTime) {
        audioServiceController.log("Stop breaking news");
        // Nothing is stopped unless the state controller still reports breaking news being
        // processed; otherwise the stop is only logged, and true is still returned.
        if (audioServiceController.getStateController().isProcessingBreakingNews()) {

            audioServiceController.log("Stopping news....");
            // Stop context: 0 user, 1 end of play, 2 interrupt, 3 error
            if (stopContext == 2) {
                audioServiceController.log("Stop news by interupt");
                // Each recognised context halts the periodic UI update timer before doing anything
                // else.
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                // An interrupt differs from a user stop only by raising the stream-interrupt flag;
                // both pause the UI and finish with both flags false.
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);

            } else if (stopContext == 0) {
                audioServiceController.log("Stop news by User");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            } else if (stopContext == 1) {
                audioServiceController.log("Stop news by end");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.setBreakingNewsPlaying(true);
                // End of play and error do not finish the news; both call playBreakingNews, and
                // only end of play sets the playing flag first.
                audioServiceController.playBreakingNews();
            } else if (stopContext == 3) {
                audioServiceController.log("Stop news by error - play");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.playBreakingNews();
            } else {
                audioServiceController.log("Stop news, stop context - unknown");
            }

        } else {
            audioServiceController.log("Stop breaking news, beacuse finished");
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int pauseTime) {
        audioServiceController.log("Paused breaking news - call finished");

        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        // A pause finishes the news exactly as a user stop does, using elapsedRealtime as the
        // finish time.
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: breaking news - call next");
        audioServiceController.runNextPlay();

        return true;
    }
}
