/*
 * Tests each playback filter against simulated MediaPlayer events: the radio stream, an episode
 * with its pre-roll, an ad before the stream, and breaking news. Each test registers URLs with
 * durations and scheduled errors through media(), starts the app and advances the clock with
 * idle(). It then checks the service's current URL, the controller's flags and the broadcast
 * actions returned by actions(). Several tests call actions() on its own before a step, so that a
 * later comparison sees only what that step produced.
 */
package com.mirabex.tunekast3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each filter on the real player events of its context. */
public class MediaFiltersTest extends AppTestBase {
    /**
     * URLs under which the tests register simulated media with media(); EPISODE_2 is the short
     * 60-second one.
     */
    static final String EPISODE = "http://127.0.0.1:18080/episodes/1.mp3";
    static final String EPISODE_2 = "http://127.0.0.1:18080/episodes/2.mp3";
    static final String PRE_ROLL = "http://127.0.0.1:18080/episodes/pre-roll.mp3";

    /**
     * Returns the newest message logged under the tag; it throws if the tag has no messages,
     * because get(-1) is out of range.
     */
    private static String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void radioFilterOnStreamEvents() {
        // The stream reports 55% buffering at one second and raises an error 40 seconds into
        // playback.
        ShadowMediaPlayer.MediaInfo stream = media(string(R.string.stream_url), 600000);
        bufferingAt(stream, 1000, 55);
        stream.scheduleErrorAtOffset(40000, 1, 0);
        media(EPISODE, 600000);
        startApp(false);
        idle(1000);
        actions();

        controller().playRadio();
        idle(1200);
        assertEquals(55, broadcast(AudioUiController.BUFFERING_STREAM_PERCENT).getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1));
        // The first three actions of a radio start arrive in this order: buffering, playing, then
        // the buffer percent.
        assertEquals(asList("BufferingRadio", "PlayRadio", "BufferingStreamPercent"), actions().subList(0, 3));
        // Turning the radio on writes one event line under each of the two analytics log tags, and
        // turning it off writes the matching off lines.
        assertEquals("event: radioOn_android", lastLog("GoogleAnalytics"));
        assertEquals("play", lastLog("NielsenHelper"));

        // Starting an episode pauses the radio and marks the stream as interrupted rather than
        // stopped.
        ui().onPlayEpisode("1", EPISODE, "");
        idle(10);
        assertTrue(controller().isStreamInterrupt());
        assertEquals("PauseRadio", actions().get(0));
        assertEquals("event: radioOff_android", lastLog("GoogleAnalytics"));
        assertEquals("stop", lastLog("NielsenHelper"));

        // Playing the radio again clears the interrupt, and a user pause afterwards does not set
        // it back.
        controller().playRadio();
        idle(200);
        assertFalse(controller().isStreamInterrupt());
        controller().pauseRadio();
        idle(10);
        assertFalse(controller().isStreamInterrupt());
        assertTrue(actions().contains("PauseRadio"));

        addPlayer(R.layout.radio_player, true);
        controller().playRadio();
        idle(1200);
        actions();
        // Idling 39.5 s more passes the error scheduled at 40 s. The filter reconnects (buffering,
        // reconnected, playing), the car label returns to playing and the reconnect toast is
        // shown.
        idle(39500);
        assertEquals(asList("BufferingRadio", "ReconnectedStream", "PlayRadio"), actions());
        assertEquals(string(R.string.car_mode_status_playing), text(car.findViewById(R.id.car_mode_root), R.id.car_mode_status_label));
        assertEquals(string(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Once opening the stream throws, the next scheduled error cannot be recovered and the
        // radio ends up stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(string(R.string.stream_url)), new IOException());
        idle(40000);
        assertTrue(controller().isRadioStopped());
    }

    @Test
    public void episodeFilterPlaysThePreRollThenTheEpisodeAndSavesPositions() {
        media(string(R.string.stream_url), 600000);
        media(PRE_ROLL, 15000);
        media(EPISODE, 600000);
        media(EPISODE_2, 60000);
        startApp(false);
        controller().playRadio();
        idle(1000);
        // The pre-roll plays before the episode, the pre-roll request counter reads 4 and the
        // radio is interrupted.
        ui().onPlayEpisode("1", EPISODE, PRE_ROLL);
        idle(200);
        assertEquals(PRE_ROLL, ui().getCurrentServiceUrl());
        assertEquals(4, controller().getEpisodeInfo().getPrerollRequest());
        assertTrue(controller().isStreamInterrupt());
        actions();

        // After the 15-second pre-roll ends, the episode itself plays and the counter reaches 5.
        // The two StoppedEpisode actions come before its buffering and play.
        idle(15000);
        assertEquals(EPISODE, ui().getCurrentServiceUrl());
        assertEquals(5, controller().getEpisodeInfo().getPrerollRequest());
        List<String> actions = actions();
        assertEquals(asList("StoppedEpisode", "StoppedEpisode", "BufferingEpisode", "PlayEpisode"), actions);

        idle(60000);
        ui().onPauseEpisode();
        idle(10);
        ui().onPlayEpisode();
        idle(10000);
        // The position is captured after pause and resume; then the 60-second EPISODE_2 plays to
        // its end, and the radio resumes after 60.5 s.
        int position = controller().getEpisodePosition();
        ui().onPlayEpisode("2", EPISODE_2, "");
        idle(60500);
        assertTrue(controller().isRadioPlaying());

        // Replaying episode 1 goes through the pre-roll again (15.2 s > 15 s) and then resumes at
        // the saved position, less than 500 ms past it.
        ui().onPlayEpisode("1", EPISODE, PRE_ROLL);
        idle(15200);
        assertTrue(controller().getEpisodePosition() >= position);
        assertTrue(controller().getEpisodePosition() < position + 500);
    }

    /**
     * Delivers a focus change straight to the listener of the last focus request and lets the
     * resulting work run.
     */
    private static void focus(int change) {
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        idle(10);
    }

    @Test
    public void adBeforeStreamFilterPlaysTheAdThenTheStream() throws Exception {
        String stream = string(R.string.stream_url);
        String ad = "http://127.0.0.1:18080/ad.mp3";
        media(stream, 600000);
        media(ad, 10000);
        media(EPISODE, 600000);
        startApp(false);
        idle(1000);
        controller().playRadio();
        idle(200);
        assertEquals(stream, ui().getCurrentServiceUrl());
        controller().pauseRadio();
        // Sets the private preRollAdUrl by reflection, so the next playRadio plays the ad first;
        // renaming that field breaks this test.
        Field setting = AudioServiceController.class.getDeclaredField("preRollAdUrl");
        setting.setAccessible(true);
        setting.set(controller(), ad);
        actions();

        // While the ad plays, the UI receives the ordinary radio actions. After the ad's 10
        // seconds the service switches to the stream and pre-roll processing ends.
        controller().playRadio();
        idle(200);
        assertEquals(ad, ui().getCurrentServiceUrl());
        assertTrue(controller().getStateController().isProcessingPreRollAudio());
        assertEquals(asList("BufferingRadio", "PlayRadio"), actions());
        idle(10000);
        assertEquals(stream, ui().getCurrentServiceUrl());
        assertFalse(controller().getStateController().isProcessingPreRollAudio());

        // After a pause mid-stream only PauseRadio is emitted, and the raw service state drops to
        // 0.
        controller().pauseRadio();
        controller().playRadio();
        idle(200);
        actions();
        controller().pauseRadio();
        idle(1000);
        assertEquals(asList("PauseRadio"), actions());
        assertEquals(0, controller().getRawAudioServiceState());

        controller().playRadio();
        idle(200);
        ui().onPlayEpisode("1", EPISODE, "");
        idle(10);
        assertTrue(controller().isStreamInterrupt());

        controller().playRadio();
        idle(200);
        // A transient focus loss ends pre-roll processing. Regaining focus resumes the stream
        // itself, not the ad.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(controller().getStateController().isProcessingPreRollAudio());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        idle(200);
        assertEquals(stream, ui().getCurrentServiceUrl());
        assertTrue(controller().isRadioPlaying());
    }

    @Test
    public void breakingNewsPlaysItsItemsThenGivesBackTheRadio() {
        String stream = string(R.string.stream_url);
        String[] news = context().getResources().getStringArray(R.array.breaking_news_urls);
        media(stream, 600000);
        // The first news item fails 2 s into its 5 s, and the second item lasts 3 s.
        media(news[0], 5000).scheduleErrorAtOffset(2000, 1, 0);
        media(news[1], 3000);
        startApp(false);
        controller().playRadio();
        idle(1000);

        controller().playBreakingNews();
        idle(200);
        assertEquals(news[0], ui().getCurrentServiceUrl());
        assertTrue(controller().getStateController().isProcessingBreakingNews());
        // The error on the first item advances to the next item instead of ending breaking news.
        idle(2000);
        assertEquals(news[1], ui().getCurrentServiceUrl());
        // The second item is made to fail on any further open. When its 3 seconds end, the stream
        // comes back and breaking news is no longer processing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(news[1]), new IOException());
        idle(3000);
        assertEquals(stream, ui().getCurrentServiceUrl());
        idle(200);
        assertTrue(controller().isRadioPlaying());
        assertFalse(controller().getStateController().isProcessingBreakingNews());

        controller().playBreakingNews();
        idle(200);
        actions();
        // Pausing during breaking news emits PauseRadio first, ends the news and leaves the raw
        // state at 0.
        controller().pauseRadio();
        idle(5000);
        assertEquals("PauseRadio", actions().get(0));
        assertFalse(controller().getStateController().isProcessingBreakingNews());
        assertEquals(0, controller().getRawAudioServiceState());

        controller().playRadio();
        idle(200);
        controller().playBreakingNews();
        // The second item still fails to open, so 2.3 s after news starts the radio is already
        // playing again and no actions follow in the next 3 s.
        idle(2300);
        assertTrue(controller().isRadioPlaying());
        actions();
        idle(3000);
        assertEquals(asList(), actions());
    }
}
