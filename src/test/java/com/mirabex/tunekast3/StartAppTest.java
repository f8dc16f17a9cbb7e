/*
 * Starts the app, walks its window's view tree and prints every visible TextView that has an id,
 * as resource-entry name and text. It then asserts that the car screen shows the connecting status
 * one second after launch.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Starts the app from its launcher and prints what its screen shows (the README's start command). */
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherOpensCarMode() {
        startApp();
        idle(1000);
        StringBuilder screen = new StringBuilder();
        print(app.get().getWindow().getDecorView(), screen);
        System.out.println("Screen of " + car.getClass().getSimpleName() + " in " + app.get().getClass().getSimpleName() + ":\n" + screen);
        assertTrue(screen.toString().contains(string(R.string.car_mode_status_connecting)));
    }

    /**
     * Recursion stops at any view that is not VISIBLE, so nothing inside a hidden or gone group is
     * printed.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id are skipped because getResourceEntryName needs a real resource id.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
