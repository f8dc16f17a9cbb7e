/*
 * Robolectric tests of CarActivity as a child of the app's activity group: exit-button sizing and
 * the slide-in, the status label driven by playback broadcasts, closing, volume drags, tap-to-play
 * and the two GPS dialogs. They build on AppTestBase, whose shared fields car and app hold the
 * current car screen and the group, and whose helpers start the app, advance time, send touches
 * and read recorded broadcasts. Each test starts the app itself, so no state carries over between
 * tests.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CarActivityTest extends AppTestBase {

    /**
     * Reads the status label of whichever screen the field car points at, so tests reassign car
     * before they call it.
     */
    private String label() {
        return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
    }

    @Test
    public void opensSlidingInWithExitSizedToTheWidthAndTheControllersState() {
        startApp();
        // Puts the controller into the playing state before the new screen exists, so the label
        // has to come from that state and not from a broadcast.
        controller().updateUi(AudioUiController.PLAY_RADIO, null);
        app.get().pushActivity(new Intent(app.get(), CarActivity.class).putExtra("ScreenWidth", 720));
        car = child(1);
        View exit = car.findViewById(R.id.car_mode_exit);
        // With the ScreenWidth extra at 720, the exit button is 720 / 4 = 180 wide and half of
        // that, 90, high.
        assertEquals(180, exit.getLayoutParams().width);
        assertEquals(90, exit.getLayoutParams().height);

        // After one second the slide-in TranslateAnimation has ended, and the exit width has been
        // recomputed from the root's measured width divided by 4 rather than from the extra.
        idle(1000);
        View root = car.findViewById(R.id.car_mode_root);
        assertTrue(root.getAnimation() instanceof TranslateAnimation);
        assertTrue(root.getAnimation().hasEnded());
        assertEquals(View.VISIBLE, root.getVisibility());
        int measured = root.getMeasuredWidth();
        assertEquals(measured / 4, exit.getLayoutParams().width);
        assertEquals(string(R.string.car_mode_status_playing), label());
    }

    @Test
    public void labelFollowsPlaybackBroadcastsAndReconnectShowsAToast() {
        startApp();
        idle(1000);
        context().sendBroadcast(new Intent(AudioUiController.PLAY_RADIO));
        idle(10);
        assertEquals(string(R.string.car_mode_status_playing), label());
        context().sendBroadcast(new Intent(AudioUiController.BUFFERING_EPISODE));
        idle(10);
        assertEquals(string(R.string.car_mode_status_connecting), label());
        context().sendBroadcast(new Intent(AudioUiController.STOP_EPISODE));
        idle(10);
        assertEquals(string(R.string.car_mode_status_stopped), label());
        // A reconnect leaves the label at its last state, stopped here, and only shows the
        // reconnected toast.
        context().sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
        idle(10);
        assertEquals(string(R.string.car_mode_status_stopped), label());
        assertEquals(string(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitClosesOnceAndTheGroupPopsIt() {
        startApp();
        app.get().pushActivity(new Intent(app.get(), CarActivity.class));
        car = child(1);
        idle(1000);
        View exit = car.findViewById(R.id.car_mode_exit);
        // The second click is ignored: the screen closes once, the group pops only this child and
        // the first child survives.
        exit.performClick();
        exit.performClick();
        idle(1000);

        assertTrue(car.isDestroyed());
        assertFalse(child(0).isDestroyed());
        assertFalse(app.get().isFinishing());
        // Each close broadcasts the closed action with the car-mode type "CarMode".
        Intent closed = broadcast("com.mirabex.KNTHAM.actionCarModeClosed");
        assertEquals("CarMode", closed.getStringExtra("EXTRA_CAR_MODE_TYPE"));

        // Exiting the last remaining child finishes the whole group instead of popping it.
        car = child(0);
        actions();
        car.findViewById(R.id.car_mode_exit).performClick();
        idle(1000);
        assertTrue(app.get().isFinishing());
        assertEquals("CarMode", broadcast("com.mirabex.KNTHAM.actionCarModeClosed").getStringExtra("EXTRA_CAR_MODE_TYPE"));
    }

    @Test
    public void dragAcrossTheBackgroundChangesTheVolume() {
        startApp();
        idle(1000);
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        View background = car.findViewById(R.id.car_mode_background);
        float width = background.getWidth();

        // A left-to-right drag of half the background's width raises the volume by max / 2 steps
        // from 2; with a maximum of 15 that would be 2 + 7 = 9.
        touch(background, MotionEvent.ACTION_DOWN, 10, 0);
        touch(background, MotionEvent.ACTION_MOVE, 10 + width / 2, 50);
        touch(background, MotionEvent.ACTION_UP, 10 + width / 2, 60);
        assertEquals(2 + max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The mirror drag of the same distance from right to left lowers the volume by the same
        // max / 2 steps, back to 2. The event times of 1000 and 2000 keep the three gestures
        // apart.
        touch(background, MotionEvent.ACTION_DOWN, width - 10, 1000);
        touch(background, MotionEvent.ACTION_MOVE, width / 2 - 10, 1050);
        touch(background, MotionEvent.ACTION_UP, width / 2 - 10, 1060);
        assertEquals(2 + max / 2 - max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Ten moves of width / 20 each add up to half the width with no ACTION_UP, and they give
        // the same change as one move. The volume therefore follows the total distance and is
        // applied while moving, not on release.
        touch(background, MotionEvent.ACTION_DOWN, 10, 2000);
        for (int i = 1; i <= 10; i++) {
            touch(background, MotionEvent.ACTION_MOVE, 10 + i * width / 20, 2000 + i * 10);
        }
        assertEquals(2 + max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void singleTapPlaysAndPausesTheRadio() {
        media(string(R.string.stream_url), 600000);
        startApp();
        idle(1000);
        View background = car.findViewById(R.id.car_mode_background);

        // A single tap shows connecting 350 ms later and reaches playing about 200 ms after that.
        touch(background, MotionEvent.ACTION_DOWN, 100, 0);
        touch(background, MotionEvent.ACTION_UP, 100, 50);
        idle(350);
        assertEquals(string(R.string.car_mode_status_connecting), label());
        idle(200);
        assertTrue(controller().isRadioPlaying());
        assertEquals(string(R.string.car_mode_status_playing), label());

        // The event times are five seconds after the first tap, so this tap is not paired with it,
        // and it pauses the radio.
        touch(background, MotionEvent.ACTION_DOWN, 100, 5000);
        touch(background, MotionEvent.ACTION_UP, 100, 5050);
        idle(350);
        assertFalse(controller().isRadioPlaying());
        assertEquals(string(R.string.car_mode_status_stopped), label());
    }

    @Test
    public void gpsConsentDialogStoresTheAnswerAndRunsItsCallback() {
        startApp();
        // Counts how often each callback runs: index 0 for yes, index 1 for no.
        final int[] yesNo = new int[2];
        Runnable yes = () -> yesNo[0]++;
        Runnable no = () -> yesNo[1]++;

        car.showEnableGPSDialog(yes, no);
        // The negative button stores gps_enabled as true, and the positive button below stores it
        // as false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(car).getBoolean("gps_enabled", false));

        car.showEnableGPSDialog(yes, no);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(car).getBoolean("gps_enabled", true));

        car.showEnableGPSDialog(yes, no);
        // Cancelling overwrites the preference set just before it with false, so a cancel counts
        // as a refusal. Across the three answers the yes callback ran once and the no callback
        // twice.
        PreferenceManager.getDefaultSharedPreferences(car).edit().putBoolean("gps_enabled", true).commit();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(10);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(car).getBoolean("gps_enabled", true));
        assertEquals(1, yesNo[0]);
        assertEquals(2, yesNo[1]);
        // Null callbacks are accepted; cancelling with them must not throw.
        car.showEnableGPSDialog(null, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
    }

    @Test
    public void gpsSettingsDialogOpensTheSettingsOrSaysItCant() {
        startApp();
        car.showGPSSettingsDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // With nothing able to handle the location-settings intent, no activity is started and a
        // second dialog explains the failure.
        assertNull(shadowOf(context()).getNextStartedActivity());
        assertEquals(string(R.string.gps_fail_to_open_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "LocationSettings";
        // Registering a resolver for the location-settings action makes the same positive button
        // start that intent.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settings);
        car.showGPSSettingsDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }
}
