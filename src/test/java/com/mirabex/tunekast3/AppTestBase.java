/*
 * Base class for the Robolectric tests. It builds MainActivity through its whole setup, picks the
 * embedded CarActivity, and gets the controllers from the RoboGuice injector, relying on the same
 * instances the app holds. Helpers move time in two ways: idle advances the simulated main-looper
 * clock, while waitFor sleeps in real time for work that does not run on that clock. Simulated
 * media come from ShadowMediaPlayer's static info table. Broadcasts are read from the
 * application's shadow and cleared by actions(). stopApp tears the activity down after each test.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/** Starts the app from its launcher, as a person would, and reaches its parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Held so that stopApp can drive the remaining lifecycle steps after the test.
     */
    protected ActivityController<MainActivity> app;
    /**
     * The embedded child at index 0, whose root layout is where addPlayer puts player views.
     */
    protected CarActivity car;

    protected void startApp() {
        startApp(true);
    }

    /**
     * Without view animations, as on a device whose views are not drawn: the players' looping
     * animations would otherwise run the simulated clock on until the audio ends.
     */
    protected void startApp(boolean viewAnimations) {
        // Set before the activity is built, so it covers the animations that the first screens
        // start.
        ShadowView.setUseRealViewAnimations(!viewAnimations);
        // setup() runs create, start, postCreate, resume and visible, in that order.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        car = child(0);
    }

    protected CarActivity child(int index) {
        // The local activity manager keys its children by id strings, so index 0 looks up "0". The
        // cast fails if that child is not a CarActivity.
        CarActivity child = (CarActivity) app.get().getLocalActivityManager().getActivity(String.valueOf(index));
        // Setting the parent on the shadow makes the child's getParent() return MainActivity, as
        // an embedded activity would have.
        shadowOf(child).setParent(app.get());
        return child;
    }

    @After
    public void stopApp() {
        // Skips tests that never started the app and activities a test has already destroyed, then
        // tears down in lifecycle order.
        if (app != null && !app.get().isDestroyed()) {
            app.pause().stop().destroy();
        }
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static AudioServiceController controller() {
        // Each call asks the injector again; the tests rely on it returning the instance the app
        // uses.
        return RoboGuice.getInjector(context()).getInstance(AudioServiceController.class);
    }

    protected static AudioUiController ui() {
        return RoboGuice.getInjector(context()).getInstance(AudioUiController.class);
    }

    protected static String string(int id) {
        return context().getString(id);
    }

    /** Lets the simulated players know the address, with its length and preparation time. */
    protected static ShadowMediaPlayer.MediaInfo media(String url, int durationMs) {
        // Every added source takes 100 ms to prepare. The table is static and keyed by DataSource,
        // so the URL must match exactly what the app gives the player.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    /** The player reports that much buffered at that point of the audio. */
    protected static void bufferingAt(ShadowMediaPlayer.MediaInfo info, int offsetMs, int percent) {
        // The event fires when playback reaches offsetMs. It calls the listener the app
        // registered, read from MediaPlayer's private mOnBufferingUpdateListener field by
        // reflection.
        info.scheduleEventAtOffset(offsetMs, (player, shadow) -> {
            try {
                Field listener = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
                listener.setAccessible(true);
                ((MediaPlayer.OnBufferingUpdateListener) listener.get(player)).onBufferingUpdate(player, percent);
            } catch (ReflectiveOperationException ex) {
                // A reflection failure becomes an AssertionError, so the test fails instead of
                // passing without the event.
                throw new AssertionError(ex);
            }
        });
    }

    /** The UI actions broadcast since the last call, short names. */
    protected static List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(context()).getBroadcastIntents()) {
            // Strips the shared prefix, so "com.mirabex.KNTHAMAudioUiController.PauseRadio"
            // becomes "PauseRadio"; other actions keep their full names.
            actions.add(intent.getAction().replace("com.mirabex.KNTHAMAudioUiController.", ""));
        }
        // Clearing here makes both this method and broadcast() see only what was sent after this
        // call.
        shadowOf(context()).clearBroadcastIntents();
        return actions;
    }

    protected static void idle(long ms) {
        // Advances the simulated clock by ms and runs everything that falls due on the main looper
        // by then; background threads are not waited for.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits up to 10 s of real time, running the main looper, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 200 rounds of 50 ms, about 10 s. On timeout it returns without failing, and
        // the assertion that follows is what fails. The real sleeps let background threads and
        // real-time timers make progress between looper runs.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    protected static void touch(View view, int action, float x, long time) {
        // downTime is 0, y is fixed at 100 and there is no meta state. Only x, the action and the
        // time vary, so callers pass increasing times within one gesture.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used after this point.
        event.recycle();
    }

    protected static Intent broadcast(String action) {
        // Returns the first matching intent sent since the last actions() call, or null when there
        // is none.
        for (Intent intent : shadowOf(context()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Inflates a player layout as the app's screens do; attached, its animations run as time passes. */
    protected ViewGroup addPlayer(int layout, boolean attached) {
        ViewGroup root = car.findViewById(R.id.car_mode_root);
        // Inflated with the root as parent but not attached, so the root's layout params apply
        // whether or not the view is added.
        ViewGroup player = (ViewGroup) LayoutInflater.from(car).inflate(layout, root, false);
        if (attached) {
            root.addView(player);
        }
        // Only radio players are registered with the UI controller here; tests register episode
        // players themselves with addEpisodePlayerView.
        if (layout == R.layout.radio_player) {
            ui().addRadioPlayerView(player, player);
        }
        return player;
    }

    protected static boolean shown(View player, int id) {
        // Checks the view's own visibility flag, not its parents'. An id missing from the player
        // throws NullPointerException.
        return player.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void click(View player, int id) {
        player.findViewById(id).performClick();
        // Ten milliseconds of simulated time lets the work the click posted run.
        idle(10);
    }

    protected static String text(View player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
