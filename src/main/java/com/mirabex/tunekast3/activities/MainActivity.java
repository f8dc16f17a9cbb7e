/*
 * Root screen. It sets up the audio UI controller with configure and then initialize, opens
 * CarActivity as the first child screen, and disposes the controller in onDestroy, so the
 * controller lives exactly as long as this screen.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;

import com.mirabex.tunekast3.controllers.AudioUiController;
import com.google.inject.Inject;

/**
 * The launcher: runs the audio UI controller while it lives and opens car mode.
 */
public class MainActivity extends BaseExtendedActivity {
    @Inject
    private AudioUiController audioUiController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioUiController.configure(this, null);
        audioUiController.initialize(this, 0);
        pushActivity(new Intent(this, CarActivity.class));
    }

    @Override
    protected void onDestroy() {
        audioUiController.dispose();
        super.onDestroy();
    }
}
