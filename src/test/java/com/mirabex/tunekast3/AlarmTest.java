/*
 * Drives the alarm through the UI controller against Robolectric's simulated MediaPlayer. It
 * checks the raw service state and context values, the player's volume, the broadcast actions and
 * the controller's last log line. Every source except the radio stream is a 2 s clip that takes
 * 100 ms to prepare, so idle(200) after prepareAlarm lets preparation finish and idle(2000) lets a
 * single play reach its end. Only the simulated main-looper clock moves here; nothing waits on
 * real time.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class AlarmTest extends AppTestBase {
    /**
     * Shared by every source other than the stream: 2000 ms long and 100 ms to prepare. The second
     * test schedules an error on this same instance.
     */
    private final ShadowMediaPlayer.MediaInfo alarm = new ShadowMediaPlayer.MediaInfo(2000, 100);

    /** The stream plays long; any other source (the asset, a file) is the 2 s alarm. */
    private void startWithAlarm() {
        // Ten minutes long, so the radio stream never ends during a test.
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(600000, 100);
        DataSource streamSource = DataSource.toDataSource(string(R.string.stream_url));
        // The provider is asked about every data source a simulated player receives; comparing
        // against the DataSource built from the same URL is what singles out the stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(streamSource) ? stream : alarm);
        startApp(false);
        // Gives the app one simulated second to start before any alarm call.
        idle(1000);
    }

    private static ShadowMediaPlayer player() throws ReflectiveOperationException {
        // Reads the facade's private player field by reflection. The test breaks if that field is
        // renamed or no longer holds a MediaPlayer.
        Field player = controller().getMediaServiceFacade().getClass().getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(controller().getMediaServiceFacade()));
    }

    private static String lastIntroLog() {
        // Takes the newest entry logged under the AudioServiceController tag. The assertions
        // compare the whole message, and an empty log throws.
        return ShadowLog.getLogsForTag("AudioServiceController").get(ShadowLog.getLogsForTag("AudioServiceController").size() - 1).msg;
    }

    @Test
    public void alarmPreparesPlaysOnceOrInALoopAndShutsDown() throws Exception {
        startWithAlarm();
        // The counter sits in an array so the lambda can change it.
        int[] prepared = new int[1];
        // A bare asset name here and a project-relative file path below both resolve to the 2 s
        // clip, since the provider treats every non-stream source the same.
        ui().prepareAlarm("alarm.wav", true, () -> prepared[0]++);
        idle(200);
        // The ready callback ran exactly once after the 100 ms preparation.
        assertEquals(1, prepared[0]);
        ui().setAlarmVolume(0.25f);
        assertEquals(0.25f, player().getLeftVolume(), 0);
        ui().playAlarmOnce();
        idle(10);
        // While the single play runs, the controller's raw context reads 7 and the service state
        // reads 1. Once the 2 s clip has ended, the context is back to 0.
        assertEquals(7, ui().getController().getRawAudioServiceContext());
        assertEquals(1, ui().getRawAudioServiceState());
        idle(2000);
        assertEquals(0, ui().getController().getRawAudioServiceContext());

        ui().prepareAlarm("src/main/assets/alarm.wav", false, () -> prepared[0]++);
        idle(200);
        // The count reaches 2, so the callback fires once per preparation.
        assertEquals(2, prepared[0]);
        ui().playAlarmLoop();
        // Five seconds is longer than two plays of the clip, so a state still at 1 shows that the
        // loop restarted.
        idle(5000);
        assertEquals(1, ui().getRawAudioServiceState());
        assertEquals(7, ui().getController().getRawAudioServiceContext());
        ui().stopPlayAlarm();
        // Stopping drops the state to 0 at once, with no idling needed.
        assertEquals(0, ui().getRawAudioServiceState());

        // A null ready callback is accepted.
        ui().prepareAlarm("alarm.wav", true, null);
        idle(200);
        ui().playAlarmLoop();
        // Shutting down right after a looping start leaves the service state at 0 and the radio
        // off, even after 5 s.
        ui().shutdownAlarm();
        idle(5000);
        assertEquals(0, ui().getRawAudioServiceState());
        assertFalse(controller().isRadioPlaying());
    }

    @Test
    public void alarmIntroGoesOnToTheRadioAfterItsEndOrError() throws Exception {
        startWithAlarm();
        ui().prepareAlarm("alarm.wav", true, null);
        idle(200);
        // Clears the broadcasts sent so far, so the next actions() call starts with what
        // playAlarmOnce sent.
        actions();
        ui().playAlarmOnce();
        idle(10);
        // The first UI action after the alarm starts is PauseRadio.
        assertEquals("PauseRadio", actions().get(0));
        idle(2000);
        // After the clip ends, the controller logs the intro's end without error and the radio is
        // playing.
        assertEquals("Alarm intro finished, error: false", lastIntroLog());
        assertTrue(controller().isRadioPlaying());

        // An error 500 ms into the next play ends the intro early; idle(600) passes that point,
        // and the radio still starts.
        alarm.scheduleErrorAtOffset(500, 1, 0);
        ui().prepareAlarm("alarm.wav", true, null);
        idle(200);
        ui().playAlarmOnce();
        idle(600);
        assertEquals("Alarm intro finished, error: true", lastIntroLog());
        assertTrue(controller().isRadioPlaying());

        ui().prepareAlarm("alarm.wav", true, null);
        idle(200);
        ui().playAlarmOnce();
        idle(100);
        // Stopping 100 ms into the play logs a stop instead and leaves the radio off.
        ui().stopPlayAlarm();
        idle(1000);
        assertEquals("Alarm intro stopped", lastIntroLog());
        assertFalse(controller().isRadioPlaying());
    }
}
