/*
 * Receives the outcome of a weather audio run: restored service state, failure to get the weather
 * or a location, playback stopping, or an error text from the service.
 */
package com.mirabex.tunekast3.utils.weather;

public interface WeatherAudioListener {

    void setStoredAudioServiceState(Object data);

    void onFailReceiveWeather();

    void onFailReceiveLocation();

    void onAudioStopped();

    void onErrorFromService(String error);
}
