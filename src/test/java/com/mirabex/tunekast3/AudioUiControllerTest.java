package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Test;

public class AudioUiControllerTest extends AppTestBase {

    /** Inflates a player layout as the app's screens do; attached, its animations run as time passes. */
    protected ViewGroup addPlayer(int layout, boolean attached) {
        ViewGroup root = car.findViewById(R.id.car_mode_root);
        ViewGroup player = (ViewGroup) LayoutInflater.from(car).inflate(layout, root, false);
        if (attached) {
            root.addView(player);
        }
        if (layout == R.layout.radio_player) {
            ui().addRadioPlayerView(player, player);
        }
        return player;
    }

    protected static boolean shown(View player, int id) {
        return player.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void click(View player, int id) {
        player.findViewById(id).performClick();
        idle(10);
    }

    protected static String text(View player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Exactly one of the play, pause and loading layouts shows: the one given. */
    private static void showsOnly(View player, int layout) {
        for (int id : new int[] {R.id.play_view_layout, R.id.pause_view_layout, R.id.loading_view_layout}) {
            assertEquals(id == layout, shown(player, id));
        }
    }

    @Test
    public void lifecycleResumeResyncAndReadyCallback() {
        media(string(R.string.stream_url), 600000);
        startApp(false);
        idle(1000);
        assertTrue(ui().isInitialized());
        View player = addPlayer(R.layout.radio_player, false);
        final boolean[] ready = new boolean[1];
        ui().isReadyAsync(() -> ready[0] = true, new Handler(Looper.getMainLooper()));
        idle(10);
        assertTrue(ready[0]);

        controller().playRadio();
        ui().updateViewAfterRecume();
        showsOnly(player, R.id.loading_view_layout);
        idle(200);
        ui().displayRadioStopped();
        ui().updateViewAfterRecume();
        showsOnly(player, R.id.play_view_layout);
        controller().pauseRadio();
        ui().displayRadioWaiting();
        ui().updateViewAfterRecume();
        showsOnly(player, R.id.pause_view_layout);

        ui().dispose();
        assertFalse(ui().isInitialized());
        assertTrue(ui().isClosed());
        assertFalse(controller().getRawIsMediaServiceAvalable());
        context().sendBroadcast(new Intent(AudioUiController.PLAY_RADIO));
        idle(10);
        showsOnly(player, R.id.pause_view_layout);
    }

    @Test
    public void radioButtonsPlayAndPauseTheStreamAndTheLayoutsFollow() {
        media(string(R.string.stream_url), 600000);
        startApp(false);
        idle(1000);
        View player = addPlayer(R.layout.radio_player, false);
        showsOnly(player, R.id.pause_view_layout);

        click(player, R.id.play_image_button);
        showsOnly(player, R.id.loading_view_layout);
        idle(200);
        showsOnly(player, R.id.play_view_layout);
        click(player, R.id.pause_image_button);
        assertTrue(ui().isRadioStopped());
        showsOnly(player, R.id.pause_view_layout);

        click(player, R.id.play_image_button);
        click(player, R.id.connect_image_button);
        showsOnly(player, R.id.pause_view_layout);
        assertTrue(ui().isRadioStopped());

        context().sendBroadcast(new Intent(AudioUiController.BUFFERING_STREAM_PERCENT).putExtra(MediaPlayerService.BUFFER_PERCENT, 130));
        idle(10);
        assertEquals("100%", text(player, R.id.buffering_text_view));
        context().sendBroadcast(new Intent(AudioUiController.BUFFERING_STREAM_PERCENT).putExtra(MediaPlayerService.BUFFER_PERCENT, -5));
        idle(10);
        assertEquals("0%", text(player, R.id.buffering_text_view));
        assertTrue(shown(player, R.id.buffering_image_button));

        ui().playInterruptedRadio();
        idle(10);
        assertTrue(ui().isRadioStopped());
    }
}
