package com.mirabex.tunekast3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each filter on the real player events of its context. */
public class MediaFiltersTest extends AppTestBase {
    static final String EPISODE = "http://127.0.0.1:18080/episodes/1.mp3";
    static final String EPISODE_2 = "http://127.0.0.1:18080/episodes/2.mp3";
    static final String PRE_ROLL = "http://127.0.0.1:18080/episodes/pre-roll.mp3";

    private static String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void radioFilterOnStreamEvents() {
        ShadowMediaPlayer.MediaInfo stream = media(string(R.string.stream_url), 600000);
        bufferingAt(stream, 1000, 55);
        media(EPISODE, 600000);
        startApp(false);
        idle(1000);
        actions();

        controller().playRadio();
        idle(1200);
        assertEquals(55, broadcast(AudioUiController.BUFFERING_STREAM_PERCENT).getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1));
        assertEquals(asList("BufferingRadio", "PlayRadio", "BufferingStreamPercent"), actions().subList(0, 3));
        assertEquals("event: radioOn_android", lastLog("GoogleAnalytics"));
        assertEquals("play", lastLog("NielsenHelper"));

        ui().onPlayEpisode("1", EPISODE, "");
        idle(10);
        assertTrue(controller().isStreamInterrupt());
        assertEquals("PauseRadio", actions().get(0));
        assertEquals("event: radioOff_android", lastLog("GoogleAnalytics"));
        assertEquals("stop", lastLog("NielsenHelper"));

        controller().playRadio();
        idle(200);
        assertFalse(controller().isStreamInterrupt());
        controller().pauseRadio();
        idle(10);
        assertFalse(controller().isStreamInterrupt());
        assertTrue(actions().contains("PauseRadio"));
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
        ui().onPlayEpisode("1", EPISODE, PRE_ROLL);
        idle(200);
        assertEquals(PRE_ROLL, ui().getCurrentServiceUrl());
        assertEquals(4, controller().getEpisodeInfo().getPrerollRequest());
        assertTrue(controller().isStreamInterrupt());
        actions();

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
        int position = controller().getEpisodePosition();
        ui().onPlayEpisode("2", EPISODE_2, "");
        idle(60500);
        assertTrue(controller().isRadioPlaying());

        controller().changeEpisodeUrl("1", EPISODE, "");
        controller().playEpisode();
        idle(200);
        assertTrue(controller().getEpisodePosition() >= position);
        assertTrue(controller().getEpisodePosition() < position + 500);
    }
}
