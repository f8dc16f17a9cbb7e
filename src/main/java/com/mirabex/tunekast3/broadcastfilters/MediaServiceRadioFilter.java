/*
 * Handles stream library (Clib) events for live radio. Buffering and buffer-percent events are
 * forwarded to the UI. A start or stop sends an analytics event, updates the UI and calls play or
 * stop on NielsenHelper. setNielsenHelper must be called before onStartClib or onStopClib, since
 * both use the field without a null check.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {

    /**
     * Set only through setNielsenHelper and null until then.
     */
    private NielsenHelper nielsenHelper;

    public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    public void setNielsenHelper(NielsenHelper nielsenHelper) {
        this.nielsenHelper = nielsenHelper;
    }

    @Override
    public int getFilterContext() {
        return 0;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }

    @Override
    public boolean onBufferingClib() {
        audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);
        return true;
    }

    @Override
    public boolean onStreamBuffering(int percent) {
        Bundle data = null;

        // A negative percent sends the update with null data instead of a BUFFER_PERCENT bundle;
        // for example, -1 gives null, while 40 gives a bundle holding 40.
        if (percent >= 0) {
            data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
        }

        audioServiceController.updateUi(AudioUiController.BUFFERING_STREAM_PERCENT, data);

        return true;
    }

    @Override
    public boolean onStartClib() {
        audioServiceController.setStreamInterrupt(false);
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
        nielsenHelper.play();
        return true;
    }

    @Override
    public boolean onStopClib(int stopContext) {
        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");
        // Stop context 2: interrupt
        if (stopContext == 2) {
            audioServiceController.log("stop c_lib, by interupt.");
            // Only an interrupt raises the flag. Every stop resets the start sequence, sends
            // radioOff_android and shows the paused state.
            audioServiceController.setStreamInterrupt(true);
        }
        audioServiceController.resetStartSequence();
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        nielsenHelper.stop();
        return true;
    }
}
