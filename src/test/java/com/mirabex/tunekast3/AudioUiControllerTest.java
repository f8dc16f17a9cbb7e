/*
 * Exercises the UI controller through player layouts that the tests inflate, using clicks and
 * touches on the views, broadcasts to its receivers, and the timing of the simulated players. Each
 * test registers media with a duration (100 ms preparation), starts the app and idles one second
 * before adding players. It then checks which layouts show, the controller and service state, the
 * music stream volume, and the broadcasts or dialogs the UI sent. The radio player shows
 * play_view_layout while the stream plays, pause_view_layout while it is stopped, and
 * loading_view_layout while it prepares.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class AudioUiControllerTest extends AppTestBase {

    /** Exactly one of the play, pause and loading layouts shows: the one given. */
    private static void showsOnly(View player, int layout) {
        // The given layout must be VISIBLE and the other two must not be; an id outside these
        // three makes all three expected hidden.
        for (int id : new int[] {R.id.play_view_layout, R.id.pause_view_layout, R.id.loading_view_layout}) {
            assertEquals(id == layout, shown(player, id));
        }
    }

    @Test
    public void lifecycleResumeResyncAndReadyCallback() {
        // A ten-minute stream, so it never ends during the test.
        media(string(R.string.stream_url), 600000);
        startApp(false);
        idle(1000);
        assertTrue(ui().isInitialized());
        // The player is not attached to the window; visibility checks still read each view's own
        // flag.
        View player = addPlayer(R.layout.radio_player, false);
        final boolean[] ready = new boolean[1];
        // The callback runs on the main-looper handler given, so it has run once the looper is
        // idled.
        ui().isReadyAsync(() -> ready[0] = true, new Handler(Looper.getMainLooper()));
        idle(10);
        assertTrue(ready[0]);

        controller().playRadio();
        // Right after playRadio the stream is still inside its 100 ms preparation, so a resync
        // shows the loading layout.
        ui().updateViewAfterRecume();
        showsOnly(player, R.id.loading_view_layout);
        idle(200);
        // The display calls change only the views; updateViewAfterRecume puts them back in line
        // with the real state. A prepared, playing stream gives play_view_layout even after
        // displayRadioStopped, and after pauseRadio the waiting display is replaced by
        // pause_view_layout.
        ui().displayRadioStopped();
        ui().updateViewAfterRecume();
        showsOnly(player, R.id.play_view_layout);
        controller().pauseRadio();
        ui().displayRadioWaiting();
        ui().updateViewAfterRecume();
        showsOnly(player, R.id.pause_view_layout);

        // After dispose, the controller is closed and uninitialized, and the audio service
        // controller reports its media service gone. A PLAY_RADIO broadcast then leaves the views
        // unchanged.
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
        // A fresh player starts in the stopped layout.
        showsOnly(player, R.id.pause_view_layout);

        // Play shows the loading layout at once and, after the 100 ms preparation, the playing
        // layout.
        click(player, R.id.play_image_button);
        showsOnly(player, R.id.loading_view_layout);
        idle(200);
        showsOnly(player, R.id.play_view_layout);
        click(player, R.id.pause_image_button);
        assertTrue(ui().isRadioStopped());
        showsOnly(player, R.id.pause_view_layout);

        click(player, R.id.play_image_button);
        // Connect, clicked while the stream is still loading, returns the player to stopped.
        click(player, R.id.connect_image_button);
        showsOnly(player, R.id.pause_view_layout);
        assertTrue(ui().isRadioStopped());

        // Buffer percents are clamped to 0..100 before display: 130 shows 100% and -5 shows 0%,
        // while the buffering indicator stays visible.
        context().sendBroadcast(new Intent(AudioUiController.BUFFERING_STREAM_PERCENT).putExtra(MediaPlayerService.BUFFER_PERCENT, 130));
        idle(10);
        assertEquals("100%", text(player, R.id.buffering_text_view));
        context().sendBroadcast(new Intent(AudioUiController.BUFFERING_STREAM_PERCENT).putExtra(MediaPlayerService.BUFFER_PERCENT, -5));
        idle(10);
        assertEquals("0%", text(player, R.id.buffering_text_view));
        assertTrue(shown(player, R.id.buffering_image_button));

        // After a user pause, playInterruptedRadio leaves the radio stopped.
        ui().playInterruptedRadio();
        idle(10);
        assertTrue(ui().isRadioStopped());
    }

    @Test
    public void episodeViewAddedThreeWaysWithTrackControlsHiddenDuringThePreRoll() {
        // A 15 s pre-roll goes ahead of ten-minute episodes; the second episode is added below
        // with an empty pre-roll address.
        media(MediaFiltersTest.PRE_ROLL, 15000);
        media(MediaFiltersTest.EPISODE, 600000);
        media(MediaFiltersTest.EPISODE_2, 600000);
        startApp(false);
        idle(1000);
        ViewGroup first = addPlayer(R.layout.episode_player, false);
        // Adding the view alone starts nothing: the raw service state stays 0 and the episode
        // stays stopped.
        ui().addEpisodePlayerView(first, "1", MediaFiltersTest.EPISODE, MediaFiltersTest.PRE_ROLL, false);
        idle(10);
        assertEquals(0, ui().getRawAudioServiceState());
        assertTrue(ui().isEpisodeStoppedy());
        // The click starts the pre-roll first, and while it plays the episode's time label is
        // hidden.
        click(first, R.id.episode_button_frame_layout);
        idle(200);
        assertFalse(shown(first, R.id.episode_start_time_textview));

        ViewGroup same = addPlayer(R.layout.episode_player, false);
        // A second view for the same episode id picks up the current state at once: playing image,
        // hidden time, disabled seek bar. The first view's forward button is disabled too, so the
        // controls follow the pre-roll in every view of that episode.
        ui().addEpisodePlayerView(same, "1", MediaFiltersTest.EPISODE, MediaFiltersTest.PRE_ROLL, false);
        assertTrue(shown(same, R.id.episode_pause_image_view));
        assertFalse(shown(same, R.id.episode_start_time_textview));
        assertFalse(same.findViewById(R.id.episode_seekbar).isEnabled());
        assertFalse(first.findViewById(R.id.episode_forward_button).isEnabled());
        // 15.2 s covers the 15 s pre-roll plus the episode's 100 ms preparation, after which the
        // seek bar's max is the episode's 600000 ms.
        idle(15200);
        assertTrue(shown(same, R.id.episode_start_time_textview));
        assertTrue(same.findViewById(R.id.episode_seekbar).isEnabled());
        assertEquals(600000, ((SeekBar) same.findViewById(R.id.episode_seekbar)).getMax());

        ViewGroup other = addPlayer(R.layout.episode_player, false);
        // A view for another episode shows its time background but changes nothing until clicked;
        // the click switches the service to that episode's URL.
        ui().addEpisodePlayerView(other, "2", MediaFiltersTest.EPISODE_2, "", false);
        assertTrue(shown(other, R.id.episode_start_time_textview_background));
        assertEquals(MediaFiltersTest.EPISODE, ui().getCurrentServiceUrl());
        click(other, R.id.episode_button_frame_layout);
        idle(200);
        assertEquals(MediaFiltersTest.EPISODE_2, ui().getCurrentServiceUrl());
        assertTrue(shown(other, R.id.episode_pause_image_view));
    }

    @Test
    public void episodeViewPlaysSeeksSkipsBuffersPausesAndStops() throws Exception {
        media(MediaFiltersTest.EPISODE, 600000);
        startApp(false);
        idle(1000);
        ViewGroup view = addPlayer(R.layout.episode_player, false);
        ui().addEpisodePlayerView(view, "1", MediaFiltersTest.EPISODE, "", false);
        click(view, R.id.episode_button_frame_layout);
        idle(200);
        assertTrue(shown(view, R.id.episode_pause_image_view));
        SeekBar bar = view.findViewById(R.id.episode_seekbar);

        // 64.9 s of simulated play brings the episode to about 65 s. The seek bar can lag the
        // clock, so waitFor polls until progress reaches 65000 ms.
        idle(64900);
        waitFor(() -> bar.getProgress() >= 65000);
        // The start label shows elapsed time and the end label remaining time. Just past 1:05 of
        // 10:00 leaves just under 8:55, which shows as 8:54.
        assertEquals("1:05", text(view, R.id.episode_start_time_textview));
        assertEquals("8:54", text(view, R.id.episode_end_time_textview));

        // The seek happens in onStopTrackingTouch, called by hand because no real drag takes
        // place; 120000 ms lands at 120 s.
        bar.setProgress(120000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(10);
        assertEquals(120, controller().getEpisodePosition() / 1000);

        View forward = view.findViewById(R.id.episode_forward_button);
        // Holding forward moves the shown time while pressed, from 2:00 to 2:30, and ACTION_UP
        // commits the 150 s position.
        touch(forward, MotionEvent.ACTION_DOWN, 1, 0);
        waitFor(() -> text(view, R.id.episode_start_time_textview).equals("2:30"));
        touch(forward, MotionEvent.ACTION_UP, 1, 10);
        idle(10);
        assertEquals(150, controller().getEpisodePosition() / 1000);
        View back = view.findViewById(R.id.episode_rewind_button);
        // Holding rewind moves the label back to 2:00, but ACTION_CANCEL discards the move, so the
        // position stays at 150 s.
        touch(back, MotionEvent.ACTION_DOWN, 1, 20);
        waitFor(() -> text(view, R.id.episode_start_time_textview).equals("2:00"));
        touch(back, MotionEvent.ACTION_CANCEL, 1, 30);
        idle(10);
        assertEquals(150, controller().getEpisodePosition() / 1000);

        // Episode buffering at 40% sets the secondary progress to 40% of the 600000 ms max, which
        // is 240000.
        context().sendBroadcast(new Intent(AudioUiController.BUFFERING_EPISODE_PERCENT).putExtra(MediaPlayerService.BUFFER_PERCENT, 40));
        idle(10);
        assertEquals(240000, bar.getSecondaryProgress());
        // A click while playing pauses and shows the play image; stopEpisode then resets the label
        // to 0:00 and the bar to 0.
        click(view, R.id.episode_button_frame_layout);
        assertTrue(shown(view, R.id.episode_play_image_view));
        ui().stopEpisode();
        idle(10);
        assertEquals("0:00", text(view, R.id.episode_start_time_textview));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void volumeBarMuteButtonsVolumeMenuAndPoll() throws Exception {
        startApp();
        idle(1000);
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        ViewGroup player = addPlayer(R.layout.radio_player, true);
        SeekBar bar = player.findViewById(R.id.volume_bar_player_seekbar);
        // Bar progress maps directly to the music stream volume. The label is the volume over the
        // stream's maximum, truncated: 7 of 15 gives 46%.
        bar.setProgress(7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("46%", text(player, R.id.bottom_volume_menu_text_view));

        ImageView mute = player.findViewById(R.id.volume_bar_mute_image_view);
        // Mute sets the volume to 0 and swaps in speaker_mute; the bottom mute button restores the
        // 7 held before.
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.speaker_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        click(player, R.id.bottom_mute_image_view);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mute.performClick();
        // The bar follows the stream volume by polling, so the test waits until it reads 0.
        waitFor(() -> bar.getProgress() == 0);
        // A D-pad right on the muted bar raises the volume to 1, and muting from there returns it
        // to 0.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Opening the volume menu shows the bar and the clickable overlay. They are still up after
        // 400 ms simulated plus 4 s real, and hide within the following wait, so the auto-hide
        // delay runs on real time.
        click(player, R.id.bottom_volume_menu_image_view);
        assertTrue(shown(player, R.id.volume_bar_layout));
        assertTrue(shown(player, R.id.main_volume_menu_clickable));
        idle(400);
        Thread.sleep(4000);
        idle(10);
        assertTrue(shown(player, R.id.main_volume_menu_clickable));
        waitFor(() -> !shown(player, R.id.main_volume_menu_clickable));
        assertFalse(shown(player, R.id.volume_bar_layout));

        click(player, R.id.bottom_volume_menu_text_view);
        // A click on the overlay hides the menu at once.
        click(player, R.id.main_volume_menu_clickable);
        assertFalse(shown(player, R.id.volume_bar_layout));
        click(player, R.id.bottom_volume_menu_image_view);
        idle(400);
        // A drag on the bar keeps the menu open: it still shows 5.5 s of real time later.
        touch(bar, MotionEvent.ACTION_DOWN, 50, 0);
        touch(bar, MotionEvent.ACTION_MOVE, 150, 10);
        Thread.sleep(5500);
        idle(10);
        assertTrue(shown(player, R.id.volume_bar_layout));

        // A volume change made outside the app reaches the bar and the label: 3 of 15 is 20%.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        waitFor(() -> bar.getProgress() == 3);
        assertEquals("20%", text(player, R.id.bottom_volume_menu_text_view));
    }

    @Test
    public void menuShareAndTheStationLogoFromTheStoredProfile() throws Exception {
        startApp(false);
        idle(1000);
        ViewGroup player = addPlayer(R.layout.radio_player, false);
        // Menu and share clicks each broadcast menuItemClicked with an extra naming the item;
        // actions() clears the first so that broadcast() finds the second.
        click(player, R.id.menu_image_view);
        assertEquals("Open menu", broadcast("com.mirabex.KNTHAM.menuItemClicked").getStringExtra("com.mirabex.KNTHAM.menuItemExtras"));
        actions();
        click(player, R.id.bottom_share_image_view);
        assertEquals("Share", broadcast("com.mirabex.KNTHAM.menuItemClicked").getStringExtra("com.mirabex.KNTHAM.menuItemExtras"));
        Thread.sleep(300);
        idle(10);
        // With no stored profile, the station image has no click listener after 300 ms, so
        // performClick returns false.
        assertFalse(player.findViewById(R.id.station_image_view).performClick());

        String logo = new File("src/main/res/drawable/speaker.png").toURI().toString();
        // Stores a profile under the name StorageDAO reads, the class name plus "_false". The logo
        // URL is a file URI to a PNG in the source tree, so a real image gets decoded.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(context().getFilesDir(), StationProfile.class.getName() + "_false")))) {
            out.writeObject(new StationProfile(logo, "md5", "http://127.0.0.1:18080/station"));
        }
        ViewGroup second = addPlayer(R.layout.radio_player, false);
        ImageView station = second.findViewById(R.id.station_image_view);
        // The logo and listener arrive some time after the player is added, so waitFor polls for
        // both.
        waitFor(() -> station.getDrawable() != null && station.hasOnClickListeners());
        assertTrue(station.getDrawable() instanceof BitmapDrawable);
        station.performClick();
        idle(10);
        // Clicking the logo broadcasts the profile's web site URL with action type web1.
        Intent clicked = broadcast("com.mirabex.KNTHAM.sliderOrCurrentMasterItemClicked");
        assertEquals("web1", clicked.getStringExtra("action_type"));
        assertEquals("http://127.0.0.1:18080/station", clicked.getStringExtra("action_url"));
    }

    @Test
    public void reconnectedStreamShowsOneMessageAtATime() {
        startApp();
        idle(1000);
        addPlayer(R.layout.radio_player, true);
        addPlayer(R.layout.radio_player, true);
        context().sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
        idle(10);
        // With two radio players attached, one broadcast raises the shown-dialog count to 2, the
        // latest carrying the reconnect message; a second broadcast while they are up adds none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(string(R.string.stream_reconnected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        context().sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
        idle(10);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // After OK on the latest dialog, the next broadcast shows two more, for 4 in total.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        context().sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
        idle(10);
        assertEquals(4, ShadowDialog.getShownDialogs().size());
    }
}
