package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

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

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/** Starts the app from its launcher, as a person would, and reaches its parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> app;
    protected CarActivity car;

    protected void startApp() {
        startApp(true);
    }

    /**
     * Without view animations, as on a device whose views are not drawn: the players' looping
     * animations would otherwise run the simulated clock on until the audio ends.
     */
    protected void startApp(boolean viewAnimations) {
        ShadowView.setUseRealViewAnimations(!viewAnimations);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        car = child(0);
    }

    protected CarActivity child(int index) {
        CarActivity child = (CarActivity) app.get().getLocalActivityManager().getActivity(String.valueOf(index));
        shadowOf(child).setParent(app.get());
        return child;
    }

    @After
    public void stopApp() {
        if (app != null && !app.get().isDestroyed()) {
            app.pause().stop().destroy();
        }
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static AudioServiceController controller() {
        return RoboGuice.getInjector(context()).getInstance(AudioServiceController.class);
    }

    protected static AudioUiController ui() {
        return RoboGuice.getInjector(context()).getInstance(AudioUiController.class);
    }

    protected static String string(int id) {
        return context().getString(id);
    }

    /** Lets the simulated players know the address, with its length and preparation time. */
    protected static void media(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits up to 10 s of real time, running the main looper, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    protected static void touch(View view, int action, float x, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static Intent broadcast(String action) {
        for (Intent intent : shadowOf(context()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
