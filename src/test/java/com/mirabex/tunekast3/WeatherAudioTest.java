/*
 * Tests weather audio started by a double tap in car mode, against a local WeatherServer on port
 * 18089 that each test starts before running and stops afterwards. Setup also registers a long
 * stream and starts the app. Each test drives double taps through doubleTap, fakes GPS fixes with
 * at, and registers weather clips under URLs built by audio. It then checks either the dialog
 * message or the order in which clips play before the radio returns.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import weatherservice.WeatherServer;

/** Weather audio from car mode's double tap, with the weather service's stand-in on this machine. */
public class WeatherAudioTest extends AppTestBase {
    private WeatherServer server;
    private String stream;
    /**
     * Event time for synthetic touches; it grows 100 ms per tap and 10 s per double tap, so it
     * only moves forward across calls.
     */
    private long time = 10000;

    @Before
    public void startServer() throws Exception {
        server = new WeatherServer(18089);
        stream = string(R.string.stream_url);
        media(stream, 6000000);
        startApp(false);
        idle(1000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void doubleTap() throws Exception {
        View background = car.findViewById(R.id.car_mode_background);
        // Two down/up pairs 100 ms apart, each held for 20 ms, make one double tap.
        for (int i = 0; i < 2; i++, time += 100) {
            touch(background, MotionEvent.ACTION_DOWN, 100, time);
            touch(background, MotionEvent.ACTION_UP, 100, time + 20);
        }
        // The 10-second gap keeps the next call's first tap from pairing with this double tap.
        time += 10000;
        // The real sleep lets the background location and weather work run. The wait then ends
        // once weather audio is not flagged as playing or the raw service context reads 6.
        Thread.sleep(300);
        idle(10);
        waitFor(() -> !controller().isWeatherAudioPlay() || controller().getRawAudioServiceContext() == 6);
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Feeds the location manager a GPS fix stamped with the current time.
     */
    private void at(double lat, double lon) {
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    private static String audio(String kind, double lat, double lon) {
        // Doubles print with a decimal part, so audio("lead", 50, 30) yields
        // ".../audio/lead_50.0_30.0.mp3".
        return "http://127.0.0.1:18089/audio/" + kind + "_" + lat + "_" + lon + ".mp3";
    }

    @Test
    public void doubleTapChecksTheLocationThenPlaysTheWeatherAndGivesBackTheRadio() throws Exception {
        // The checks fail in order: the preference is not set, then both providers are off, then
        // GPS is on but has no fix. Each failure shows its own message.
        doubleTap();
        assertEquals(string(R.string.gps_disallowed), message());
        PreferenceManager.getDefaultSharedPreferences(car).edit().putBoolean("gps_enabled", true).commit();
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        doubleTap();
        assertEquals(string(R.string.gps_disabled_all_providers), message());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        doubleTap();
        assertEquals(string(R.string.gps_get_location_problems), message());

        at(50, 30);
        // Registers the three clips the service returns for this position, three seconds each.
        for (String kind : new String[] {"lead", "forecast", "preroll"}) {
            media(audio(kind, 50, 30), 3000);
        }
        controller().playRadio();
        idle(200);
        doubleTap();
        idle(200);
        assertEquals(audio("lead", 50, 30), ui().getCurrentServiceUrl());
        // A second double tap while the lead plays opens no new dialog and does not restart
        // playback.
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        doubleTap();
        assertEquals(shown, shadowOf(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(audio("lead", 50, 30), ui().getCurrentServiceUrl());
        // The clips play lead, then forecast, then preroll, three seconds apart, and the radio
        // returns 3.2 s later.
        idle(3000);
        assertEquals(audio("forecast", 50, 30), ui().getCurrentServiceUrl());
        idle(3000);
        assertEquals(audio("preroll", 50, 30), ui().getCurrentServiceUrl());
        idle(3200);
        assertTrue(controller().isRadioPlaying());

        // Latitude 100 lies outside ±90 and produces the incorrect-location message.
        at(100, 30);
        doubleTap();
        assertEquals(string(R.string.weather_incorrect_location), message());
        // With the server stopped, the service-unavailable message appears and the radio keeps
        // playing.
        server.stop();
        doubleTap();
        assertEquals(string(R.string.weather_service_unavalable), message());
        assertTrue(controller().isRadioPlaying());
    }

    @Test
    public void weatherFilterMarksErrorsAndEndsOnAUserStop() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(car).edit().putBoolean("gps_enabled", true).commit();
        at(10, 20);
        // Both clips fail one second in. The lead's error moves on to the forecast, and the
        // forecast's error marks it as started and returns to the stream.
        media(audio("lead", 10, 20), 3000).scheduleErrorAtOffset(1000, 1, 0);
        media(audio("forecast", 10, 20), 3000).scheduleErrorAtOffset(1000, 1, 0);
        controller().playRadio();
        idle(200);
        doubleTap();
        idle(1200);
        assertEquals(audio("forecast", 10, 20), ui().getCurrentServiceUrl());
        idle(1000);
        assertTrue(controller().getWeatherAudio().isForecastAudioStarted());
        assertEquals(stream, ui().getCurrentServiceUrl());

        idle(200);
        // Weather audio started after a pause ends on a permanent focus loss, leaving nothing
        // playing and the raw state at 0.
        controller().pauseRadio();
        doubleTap();
        idle(200);
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(5000);
        assertFalse(controller().isWeatherAudioPlay());
        assertEquals(0, controller().getRawAudioServiceState());
    }
}
