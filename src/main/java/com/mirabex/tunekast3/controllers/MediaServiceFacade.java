/*
 * load drives every play. It stops the current player with an interrupt, releases it, sets up a
 * new MediaPlayer with this object as its listener, and prepares it asynchronously. onPrepared
 * then either starts the player or, for prepareFile, leaves it stopped and runs the callback.
 * onCompletion and onError end play through end, which releases the player before telling the
 * filter. The filter is looked up by the current context on every event, so context and stream
 * must already hold the new values before any report.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.axhive.logging.LogFactory;

/**
 * Plays one thing at a time through android.media.MediaPlayer: the live stream, whose events go to
 * the filters' Clib callbacks, or a file, whose events go to the Native ones. Each event goes to the
 * filter of the context that plays. A live stream that fails after it played is loaded again, and
 * its filter hears of it only if the reload fails before it plays. Raw state: 0 stopped, 1 playing,
 * 2 buffering, 3 paused. Stop context: 0 user, 1 end of play, 2 interrupt (something else starts
 * in its place), 3 error. A file pauses while another app holds the audio focus for a while (a call),
 * and resumes after it; when another app takes the focus for good, what plays stops as a user stop.
 */
public class MediaServiceFacade implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {
    private final AudioServiceController controller;
    private final AudioManager audioManager;
    private MediaPlayer player;
    private boolean stream;
    private int state;
    /**
     * -1 until the first load.
     */
    private int context = -1;
    /**
     * The source as text; AudioServiceController keys saved episode positions by it.
     */
    private String url;
    /** The id of the episode loaded, compared with the episode ids the app hands in. */
    private String episodeAudioUrl = "";
    /**
     * This field and the next two hold the settings of the pending load, which onPrepared reads:
     * the seek target, whether to start, and the prepareFile callback.
     */
    private int startPosition;
    private boolean startWhenPrepared;
    private Runnable onPrepared;
    /**
     * Set when a playing stream fails and is reloaded; cleared when the reload prepares or when
     * play ends.
     */
    private boolean reconnecting;

    MediaServiceFacade(AudioServiceController controller, Context context) {
        this.controller = controller;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void playStream(String streamUrl) {
        load(0, streamUrl, true, 0, true, null);
    }

    void playFile(int fileContext, String fileUrl, int position) {
        load(fileContext, fileUrl, false, position, true, null);
    }

    /** Loads a file (a path or an asset) without starting it; onPrepared runs once it is ready. */
    void prepareFile(int fileContext, Object source, Runnable prepared) {
        load(fileContext, source, false, 0, false, prepared);
    }

    private void load(int newContext, Object source, boolean isStream, int position, boolean start, Runnable prepared) {
        // The old context's filter hears an interrupt (2) with the position reached; with no
        // player, nothing is reported.
        stop(2);
        // what the interrupted filter may have started in turn gives way to this
        release();
        player = new MediaPlayer();
        stream = isStream;
        context = newContext;
        url = String.valueOf(source);
        startPosition = position;
        startWhenPrepared = start;
        onPrepared = prepared;
        // Buffering until onPrepared.
        state = 2;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor asset = (AssetFileDescriptor) source;
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                player.setDataSource(url);
            }
            player.prepareAsync();
        } catch (Exception ex) {
            LogFactory.get().e(MediaServiceFacade.class, "Can't play " + url, ex);
            // A source that can't be set reports an error stop to the new context's filter, and no
            // buffering event follows.
            end(3, 0);
            return;
        }
        report(stream ? filter().onBufferingClib() : filter().onBufferingNative(), "buffering");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // A position of 0 skips the seek.
            mp.seekTo(startPosition);
        }
        if (reconnecting) {
            reconnecting = false;
            // Tells the screens that the stream came back.
            controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
        }
        if (startWhenPrepared) {
            start();
        } else {
            // Prepared but stopped; start still accepts the player because the state isn't 1.
            state = 0;
            if (onPrepared != null) {
                onPrepared.run();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        end(1, 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only a stream that was already playing is reloaded; one that fails while buffering ends
        // with an error.
        if (stream && state == 1) {
            reconnecting = true;
            // Released first so that load's stop(2) finds no player and the filter hears no
            // interrupt. reconnecting survives load, since only end clears it.
            release();
            playStream(url);
            return true;
        }
        end(3, 0);
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        report(stream ? filter().onStreamBuffering(percent) : filter().onBufferingPercentNative(percent), "buffering percent");
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stop(0);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            resume();
        }
    }

    void start() {
        if (player != null && state != 1) {
            // Audio focus is requested on every start, with this object as the listener.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            state = 1;
            report(stream ? filter().onStartClib() : filter().onStartNative(), "start");
        }
    }

    void pause() {
        // Streams never pause.
        if (player != null && state == 1 && !stream) {
            player.pause();
            state = 3;
            report(filter().onPauseNative(getPosition()), "pause");
        }
    }

    void resume() {
        if (state == 3) {
            player.start();
            state = 1;
            report(filter().onResumeNative(), "resume");
        }
    }

    /** Stops what plays, if anything, and tells its filter with the position it stopped at. */
    void stop(int stopContext) {
        if (player != null) {
            // The position is read before end releases the player.
            end(stopContext, getPosition());
        }
    }

    private void end(int stopContext, int stopTime) {
        reconnecting = false;
        // Released before the report, so a filter that starts new audio from its callback loads
        // without a second interrupt.
        release();
        report(stream ? filter().onStopClib(stopContext) : filter().onStopNative(stopContext, stopTime), "stop " + stopContext);
    }

    /** Releases the player without telling any filter. */
    void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Runs even when there is no player.
        state = 0;
    }

    private MediaServiceFilter filter() {
        return controller.getFilter(context);
    }

    private void report(boolean accepted, String event) {
        if (!accepted) {
            controller.log(filter().getName() + " did not accept " + event);
        }
    }

    void seekTo(int position) {
        // Ignored while buffering or stopped.
        if (state == 1 || state == 3) {
            player.seekTo(position);
        }
    }

    void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    void setLooping(boolean looping) {
        if (player != null) {
            player.setLooping(looping);
        }
    }

    int getPosition() {
        // Returns 0 whenever the player isn't playing or paused, including a player that is
        // prepared but not started.
        return state == 1 || state == 3 ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return state == 1 || state == 3 ? player.getDuration() : 0;
    }

    int getRawState() {
        return state;
    }

    int getRawContext() {
        return context;
    }

    String getUrl() {
        return url;
    }

    /** The id of the episode that playEpisode last started; the episode filter empties it on a stop. */
    public String getEpisodeAudioUrl() {
        return episodeAudioUrl;
    }

    public void setEpisodeAudioUrl(String episodeAudioUrl) {
        this.episodeAudioUrl = episodeAudioUrl;
    }
}
