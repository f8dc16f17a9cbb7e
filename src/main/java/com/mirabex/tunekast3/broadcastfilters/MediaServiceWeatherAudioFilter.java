/*
 * Handles native player events for a weather audio sequence whose lead, forecast and pre-roll
 * parts are tracked by the controller's weather audio object. Start, buffering, pause and resume
 * keep the UI in the paused-radio state. A stop checks that object's started flags to decide
 * between two outcomes: continuing the sequence through continuePlayAudioWeather, or telling the
 * weather listener that audio stopped and clearing its stored service state.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

    public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 6;
    }

    @Override
    public String getName() {
        return "WeatherAudioFilter";
    }

    @Override
    public boolean onStopNative(int stopContext, int stopTime) {
        boolean accepted = false;

        // Stop context: 0 user, 1 end of play, 3 error
        if (stopContext == 0) {
            accepted = true;
            LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
        } else if (audioServiceController.getWeatherAudio() != null) {
            if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
                if (audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
                    // With the forecast started, a normal end continues the sequence if the
                    // pre-roll part has not started, and ends it through the listener if it has.
                    if (stopContext == 1) {
                        if (audioServiceController.getWeatherAudio().isPreRollAudioStarted()) {
                            // The listener may be null, in which case the stop still returns true
                            // without any notification.
                            if (audioServiceController.getWeatherAudioListener() != null) {
                                audioServiceController.getWeatherAudioListener().onAudioStopped();
                                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                            }
                            accepted = true;
                        } else {
                            audioServiceController.continuePlayAudioWeather();
                            accepted = true;
                        }

                    } else {
                        // Any other context, such as interrupt (2) or error (3), ends the sequence
                        // through the listener; only an error also records a forecast play error.
                        if (stopContext == 3) {
                            audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
                        }
                        if (audioServiceController.getWeatherAudioListener() != null) {
                            audioServiceController.getWeatherAudioListener().onAudioStopped();
                            audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                        }
                        accepted = true;
                    }
                } else {
                    // The lead has started but the forecast has not: an error stop records a lead
                    // play error, and the sequence continues whatever the context.
                    if (stopContext == 3) {
                        audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
                    }
                    audioServiceController.continuePlayAudioWeather();
                    accepted = true;
                }
            } else {
                LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
            }
        } else {
            LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
        }
        return accepted;
    }

    @Override
    public boolean onBufferingNative() {
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Weather audio");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }

    @Override
    public boolean onPauseNative(int pauseTime) {
        audioServiceController.log("Paused Weather audio");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

        return true;
    }

}
