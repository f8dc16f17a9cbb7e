/*
 * Holds the addresses of the lead, forecast and pre-roll weather audio, in that order. It hands
 * them out one per startNext call and reports how far the sequence has gone. The two error flags
 * are stored by callers.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * The three weather audios the weather service named, played in turn: lead, forecast, pre-roll.
 */
public class WeatherAudio {
    private final String[] urls;
    /**
     * Counts startNext calls and never resets, so each stage's "started" check is a threshold on
     * it.
     */
    private int started;
    private boolean leadAudioPlayError;
    private boolean forecastAudioPlayError;

    public WeatherAudio(String leadUrl, String forecastUrl, String preRollUrl) {
        urls = new String[] {leadUrl, forecastUrl, preRollUrl};
    }

    /** Marks the next audio started and returns its address. */
    public String startNext() {
        // The first three calls return lead, then forecast, then pre-roll; every later call
        // returns the pre-roll address again while the counter keeps rising.
        return urls[Math.min(started++, urls.length - 1)];
    }

    public boolean isLeadAudioStarted() {
        return started > 0;
    }

    public boolean isForecastAudioStarted() {
        return started > 1;
    }

    public boolean isPreRollAudioStarted() {
        return started > 2;
    }

    public void setLeadAudioPlayError(boolean leadAudioPlayError) {
        this.leadAudioPlayError = leadAudioPlayError;
    }

    public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
        this.forecastAudioPlayError = forecastAudioPlayError;
    }
}
