/*
 * Handles native player events for episode playback, including a pre-roll that plays before the
 * episode itself. The episode info's preroll request value tracks this sequence: 4 means the
 * pre-roll is playing, 5 means it has finished, and 0 means there is none. When a non-interrupting
 * stop ends the pre-roll, the filter moves the request to 5, saves the position, shows the track
 * and starts the episode. In other cases the position is saved only when the relevant request is
 * 5. Interrupting stops compare the current and previous episode ids to decide which episode's
 * request governs that save.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {

    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 1;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }

    @Override
    public boolean onBufferingNative() {
        boolean accepted = false;

        // This is the opposite test from the radio-side filters: episode buffering is shown only
        // when isPlayingNotRadio is false.
        if (!audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE, null);
            accepted = true;
        }

        return accepted;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        audioServiceController.updateUi(AudioUiController.PLAY_EPISODE, null);

        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int stopTime) {
        // STOP_EPISODE is sent before any branch runs, so every stop updates the UI, including an
        // unknown context and the early return below.
        audioServiceController.updateUi(AudioUiController.STOP_EPISODE, null);
        audioServiceController.log("Stop episode");
        // Contexts 0, 1 and 3 are not interruptions; 2, 4 and 5 are
        if (stopContext == 1
                || stopContext == 0
                || stopContext == 3) {
            audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
            // Preroll request 4: preroll playing, 5: finished, 0: none
            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4) {
                audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                audioServiceController.saveLastEpisodePosition(stopTime);

                Bundle bundle = new Bundle();
                // This second STOP_EPISODE update carries EXTRA_EPISODE_HIDE_TRACK set to false,
                // unlike the earlier update, which sent no bundle.
                bundle.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false);
                audioServiceController.updateUi(AudioUiController.STOP_EPISODE, bundle);

                audioServiceController.playEpisode();
            } else {
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5
                        || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
                    // With request 5 or 0, the facade's episode URL is cleared. The next play runs
                    // only if the stream-interrupt flag is set.
                    audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                    if (audioServiceController.isStreamInterrupt()) {
                        audioServiceController.log("Stop episode: and call next play");
                        audioServiceController.runNextPlay();
                    } else {
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }
                audioServiceController.log("Stop episode: no, wait user action.");
            }
        } else if (stopContext == 2
                || stopContext == 4
                || stopContext == 5) {
            audioServiceController.log("Stop episode: stop context = " + stopContext);
            String newId = audioServiceController.getEpisodeInfo().getEpisodeId();
            String oldId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

            // If either id is null or empty, nothing is saved and the method returns true at once.
            if (TextUtils.isEmpty(newId) || TextUtils.isEmpty(oldId)) {
                return true;
            }

            // Matching ids, compared ignoring case, mean the current episode was interrupted, so
            // its own request decides whether to save. Different ids mean a new item took over, so
            // the previous episode's request decides. For example, "a1" and "A1" count as the same
            // episode.
            if (newId.equalsIgnoreCase(oldId)) {
                audioServiceController.log("Stop episode: episode was interupted stop context = " + stopContext);
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                    audioServiceController.saveLastEpisodePosition(stopTime);
                }
            } else {
                //New item playing
                audioServiceController.log("Stop episode: episode was changed stop context = " + stopContext);
                if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                    audioServiceController.saveLastEpisodePosition(stopTime);
                }
            }
        } else {
            audioServiceController.log("Stop episode: unknown stop context = " + stopContext);
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int pauseTime) {
        // The position is saved on pause only when the request is 5, so pausing during the
        // pre-roll or with request 0 records nothing.
        if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
            audioServiceController.saveLastEpisodePosition(pauseTime);
        }
        audioServiceController.log("Paused episode");

        audioServiceController.updateUi(AudioUiController.PAUSE_EPISODE, null);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: episode");
        audioServiceController.updateUi(AudioUiController.RESUME_EPISODE, null);

        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int percent) {
        boolean accepted = false;

        // Percent updates reach the UI only while isEpisodePlaying is true, with the value stored
        // in the bundle under BUFFER_PERCENT.
        if (audioServiceController.isEpisodePlaying()) {
            Bundle data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
            audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE_PERCENT, data);
            accepted = true;
        }

        return accepted;
    }
}
