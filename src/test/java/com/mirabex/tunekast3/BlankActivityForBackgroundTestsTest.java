/*
 * Robolectric tests that start BlankActivityForBackgroundTests with different stop-type extras and
 * check its labels, its countdown, when it finishes and the toast it shows. Every test goes
 * through start, which builds and sets up the activity through an ActivityController. The
 * controller is kept in a field so a test can later drive the activity to destroy. The countdown
 * and the stop broadcast both post work to the main looper, so the tests pair real sleeps with
 * ShadowLooper.idleMainLooper before they read the views.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityForBackgroundTestsTest {

    /**
     * Set by start; the default-timer test uses it to pause, stop and destroy the activity it
     * started.
     */
    private ActivityController<BlankActivityForBackgroundTests> blank;

    private BlankActivityForBackgroundTests start(Intent intent) {
        // Making the intent explicit here lets callers pass a bare Intent that carries only
        // extras.
        intent.setClass(AppTestBase.context(), BlankActivityForBackgroundTests.class);
        // setup() runs the activity through create, start and resume, so the labels are already
        // filled when start returns.
        blank = Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup();
        return blank.get();
    }

    private static String text(BlankActivityForBackgroundTests activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultTimerCountsDownFromThirtySeconds() throws Exception {
        BlankActivityForBackgroundTests activity = start(new Intent());
        assertEquals("Called for default timer (30)", text(activity, R.id.call_type_text));
        // Waits until at least one tick has moved the label off its starting 30 seconds.
        AppTestBase.waitFor(() -> !text(activity, R.id.additional_text_view).endsWith(": 30 sec"));
        // The pattern accepts any two-digit value from 20 to 29, so the test tolerates how many
        // ticks passed during the wait.
        assertTrue(text(activity, R.id.additional_text_view).matches("Activity will stop after : 2\\d sec"));
        assertFalse(activity.isFinishing());
        blank.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // The label is read after destroy and read again 1.5 seconds later; equality shows the
        // countdown stops updating once the activity is destroyed.
        String left = text(activity, R.id.additional_text_view);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(left, text(activity, R.id.additional_text_view));
    }

    @Test
    public void givenTimeoutShowsItInSecondsAndFinishesAfterIt() throws Exception {
        BlankActivityForBackgroundTests activity = start(new Intent()
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, 2000));
        assertEquals("Called for timer (2)", text(activity, R.id.call_type_text));
        assertEquals("Activity will stop after : 2 sec", text(activity, R.id.additional_text_view));
        assertFalse(activity.isFinishing());
        AppTestBase.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // Once the activity has finished, exactly one toast has been shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void broadcastStopTypeStaysUntilTheStopBroadcast() throws Exception {
        BlankActivityForBackgroundTests activity = start(new Intent()
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST));
        // Waits longer than a one-second tick to show that broadcast mode does not finish on its
        // own.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // Only this broadcast action ends broadcast mode.
        activity.sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
