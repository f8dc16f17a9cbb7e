/*
 * Central point between the app's screens and MediaServiceFacade. configure reads the stream, ad,
 * breaking news and weather addresses from resources. initialize then builds the facade, the
 * location provider and one filter per context, and releases the callers waiting in isReadyAsync.
 * Play requests go to the facade, which stops whatever played with an interrupt before loading the
 * new audio. Flags in StateController and fields here remember what was interrupted, so the finish
 * callbacks can bring the radio back. The weather request reads the network on its own thread and
 * hands its result back through the main-looper handler.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.EpisodeInfo;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Runs the app's audio: the live radio with its ad before the stream, episodes with their
 * pre-rolls, breaking news, weather audio and the alarm. The media facade's events reach the
 * filter of the context that plays (0 radio stream, 1 episode, 2 ad before the stream, 4 breaking
 * news, 6 weather audio, 7 alarm intro), and the filters tell the app's screens through updateUi.
 */
@Singleton
public class AudioServiceController {
    /**
     * Milliseconds between re-broadcasts of the current UI state while breaking news plays.
     */
    private static final int BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

    private Context appContext;
    private AudioManager audioManager;
    private LocationProvider locationProvider;
    private MediaServiceFacade mediaServiceFacade;
    /**
     * Holds the ad-played, pre-roll and breaking-news flags. The controller reads them, and so do
     * others through getStateController.
     */
    private final StateController stateController = new StateController();
    /**
     * Filled by initialize in context order; getFilter returns the first filter whose context
     * matches.
     */
    private final List<MediaServiceFilter> filters = new ArrayList<MediaServiceFilter>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wrappers that isReadyAsync queued before initialize; they run once and are then dropped.
     */
    private final List<Runnable> readyListeners = new ArrayList<Runnable>();
    private boolean ready;
    /**
     * The last action sent by updateUi; null until the first broadcast.
     */
    private String currentUiState;
    private boolean streamInterrupt;

    private String streamUrl;
    private String preRollAdUrl;
    private String[] breakingNewsUrls;
    private String weatherServiceUrl;

    private EpisodeInfo episodeInfo = new EpisodeInfo("", "", "");
    /**
     * Both start as the same empty episode, so until changeEpisodeUrl runs, previous and current
     * are one object.
     */
    private EpisodeInfo previousEpisodeInfo = episodeInfo;
    /**
     * Keyed by the facade's audio address rather than the episode id, so an episode and its
     * pre-roll keep separate positions.
     */
    private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();

    private int breakingNewsIndex;
    /**
     * Whether the radio played when the current breaking news run began; this decides whether the
     * stream comes back after it.
     */
    private boolean radioBeforeBreakingNews;
    /**
     * Reposts itself every period and re-sends currentUiState each time, until
     * stopTimerForPeriodicallyBreakingNewsUIUpdate removes it.
     */
    private final Runnable breakingNewsUiUpdate = new Runnable() {
        @Override
        public void run() {
            updateUi(currentUiState, null);
            handler.postDelayed(this, BREAKING_NEWS_UI_UPDATE_PERIOD);
        }
    };

    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;
    /**
     * True from the start of the weather request until its answer is handled, so
     * isWeatherAudioPlay reports true while nothing plays yet.
     */
    private boolean weatherLoading;

    // ################################################## Life cycle

    public void configure(Context context, Object params) {
        // configure must run before initialize, because initialize reads appContext.
        appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        streamUrl = res.getString(R.string.stream_url);
        preRollAdUrl = res.getString(R.string.pre_roll_ad_url);
        breakingNewsUrls = res.getStringArray(R.array.breaking_news_urls);
        weatherServiceUrl = res.getString(R.string.weather_service_url);
    }

    public void initialize(Context context, int initContext) {
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        locationProvider = new LocationProvider(appContext);
        mediaServiceFacade = new MediaServiceFacade(this, appContext);
        MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
        radioFilter.setNielsenHelper(new NielsenHelper());
        // Cleared first so that a second initialize doesn't leave two filters per context;
        // otherwise getFilter would keep returning the older one.
        filters.clear();
        filters.add(radioFilter);
        filters.add(new MediaServiceEpisodeFilter(this));
        filters.add(new MediaServiceAdBeforeStreamFilter(this));
        filters.add(new MediaServiceBreakingNewsFilter(this));
        filters.add(new MediaServiceWeatherAudioFilter(this));
        filters.add(new MediaServiceAlarmIntroFilter(this));
        // ready is set only after the filters exist, so the listeners run by this loop find a
        // working facade.
        ready = true;
        for (Runnable listener : readyListeners) {
            listener.run();
        }
        // Cleared so that a later initialize doesn't run the same listeners again.
        readyListeners.clear();
    }

    public void dispose() {
        // After dispose, isReadyAsync queues callers again until the next initialize. The facade's
        // release frees the player without sending a stop event to any filter.
        ready = false;
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        mediaServiceFacade.release();
    }

    public boolean getRawIsMediaServiceAvalable() {
        return ready;
    }

    /** Calls the listener on the handler once the media service is ready. */
    public void isReadyAsync(final Runnable readyListener, final Handler listenerHandler) {
        Runnable post = new Runnable() {
            @Override
            public void run() {
                // Always posted to listenerHandler, even when already ready, so the listener never
                // runs inside this call.
                listenerHandler.post(readyListener);
            }
        };
        if (ready) {
            post.run();
        } else {
            readyListeners.add(post);
        }
    }

    MediaServiceFilter getFilter(int filterContext) {
        for (MediaServiceFilter filter : filters) {
            if (filter.getFilterContext() == filterContext) {
                return filter;
            }
        }
        // Null when no filter has the context, as with the facade's context of -1 before anything
        // has loaded.
        return null;
    }

    public Context getAppContext() {
        return appContext;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    public StateController getStateController() {
        return stateController;
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    /** Remembers the action as the current UI state and broadcasts it to the app. */
    public void updateUi(String action, Bundle extras) {
        currentUiState = action;
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState() {
        return currentUiState;
    }

    public int getRawAudioServiceState() {
        return mediaServiceFacade.getRawState();
    }

    public int getRawAudioServiceContext() {
        return mediaServiceFacade.getRawContext();
    }

    public String getCurrentServiceUrl() {
        return mediaServiceFacade.getUrl();
    }

    private boolean isPlaying() {
        // Buffering (2) counts as playing; paused (3) does not.
        return getRawAudioServiceState() == 1 || getRawAudioServiceState() == 2;
    }

    public boolean isBuffering() {
        return getRawAudioServiceState() == 2;
    }

    // ################################################## Radio

    /** Starts the radio: the ad before the stream first when one is set and not yet played. */
    public void playRadio() {
        // The flag is set before the ad starts, so every later playRadio goes straight to the
        // stream until resetStartSequence clears it. Example: the first call plays the ad in
        // context 2, and a second call plays the stream.
        if (!TextUtils.isEmpty(preRollAdUrl) && !stateController.isAudioAdPlayed()) {
            stateController.setAudioAdPlayed(true);
            stateController.setProcessingPreRollAudio(true);
            mediaServiceFacade.playFile(2, preRollAdUrl, 0);
        } else {
            mediaServiceFacade.playStream(streamUrl);
        }
    }

    /** A user stop of the radio, or of what plays in its place. */
    public void pauseRadio() {
        if (isRadioPlaying()) {
            // Stop context 0 reports a user stop to the filter of the stream, ad or breaking news
            // context.
            mediaServiceFacade.stop(0);
        }
    }

    /** The radio plays when the stream, the ad before it or breaking news plays. */
    public boolean isRadioPlaying() {
        int context = getRawAudioServiceContext();
        // Buffering counts too, because isPlaying accepts state 2.
        return isPlaying() && (context == 0 || context == 2 || context == 4);
    }

    public boolean isRadioStopped() {
        return !isRadioPlaying();
    }

    public boolean isRadioInterrupted() {
        // True only while the radio is stopped and the flag is still set; callers set and clear
        // the flag through setStreamInterrupt.
        return streamInterrupt && !isRadioPlaying();
    }

    /** True while something plays in the radio's place: the ad, breaking news, weather, the alarm. */
    public boolean isPlayingNotRadio() {
        int context = getRawAudioServiceContext();
        return isPlaying() && context != 0 && context != 1;
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    /** The next start of the radio plays the ad before the stream again. */
    public void resetStartSequence() {
        stateController.setAudioAdPlayed(false);
    }

    /** Goes on with the radio stream. */
    public void runNextPlay() {
        mediaServiceFacade.playStream(streamUrl);
    }

    /** Ends the ad before the stream; the stream starts when startStream is true. */
    public void onPreRollAudioFinished(long finishTime, boolean timedOut, boolean startStream) {
        log("Pre-roll finished at " + finishTime + ", timed out: " + timedOut + ", start stream: " + startStream);
        stateController.setProcessingPreRollAudio(false);
        if (startStream) {
            // With startStream false, the pre-roll just ends and nothing plays next.
            mediaServiceFacade.playStream(streamUrl);
        }
    }

    // ################################################## Breaking news

    /** Starts breaking news, or goes on with its next item; after the last one it finishes. */
    public void playBreakingNews() {
        if (!stateController.isProcessingBreakingNews()) {
            // Recorded only on the first call of a run. Later calls, made as each item ends, would
            // otherwise see the breaking news itself (context 4) as the radio playing.
            radioBeforeBreakingNews = isRadioPlaying();
            breakingNewsIndex = 0;
            stateController.setProcessingBreakingNews(true);
            handler.postDelayed(breakingNewsUiUpdate, BREAKING_NEWS_UI_UPDATE_PERIOD);
        } else {
            // Later calls advance to the next address.
            breakingNewsIndex++;
        }
        // Example with two addresses: the first call plays item 0, the second plays item 1, and
        // the third reaches index 2 and finishes. With an empty array, the first call finishes at
        // once.
        if (breakingNewsIndex < breakingNewsUrls.length) {
            // Context 4 takes over, so the stream is stopped with an interrupt.
            mediaServiceFacade.playFile(4, breakingNewsUrls[breakingNewsIndex], 0);
        } else {
            // Finished with goOn true, so the radio comes back if it played before.
            onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
        }
    }

    public void setBreakingNewsPlaying(boolean playing) {
        stateController.setProcessingBreakingNews(playing);
    }

    public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        handler.removeCallbacks(breakingNewsUiUpdate);
    }

    /** Ends breaking news; with goOn the radio it interrupted plays again. */
    public void onBreakingNewsFinishPlaying(long finishTime, boolean timedOut, boolean goOn) {
        log("Breaking news finished at " + finishTime + ", timed out: " + timedOut + ", go on: " + goOn);
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        // Cleared so that the next playBreakingNews starts a new run from item 0.
        stateController.setProcessingBreakingNews(false);
        if (goOn && radioBeforeBreakingNews) {
            runNextPlay();
        }
    }

    // ################################################## Episodes

    public void changeEpisodeUrl(String episodeId, String episodeUrl, String preRollUrl) {
        // Keeps the episode being replaced, so callers can compare the old episode with the new
        // one.
        previousEpisodeInfo = episodeInfo;
        episodeInfo = new EpisodeInfo(episodeId, episodeUrl, preRollUrl);
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    /** Resumes the paused episode, or plays its pre-roll first, or the episode from its saved position. */
    public void playEpisode() {
        EpisodeInfo info = episodeInfo;
        // Resumes only when the same episode is paused (state 3) in the episode context; a stopped
        // episode or a different one is loaded afresh.
        if (isEpisodeSame() && getRawAudioServiceContext() == 1 && getRawAudioServiceState() == 3) {
            mediaServiceFacade.resume();
            return;
        }
        // Request 0 means the pre-roll hasn't been asked for yet. Setting 4 before playing stops
        // this branch from running again and makes isEpisodeAdComplete false.
        if (info.getPrerollRequest() == 0 && !TextUtils.isEmpty(info.getPreRollUrl())) {
            info.setPrerollRequest(4);
            Bundle hideTrack = new Bundle();
            hideTrack.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, true);
            // Tells the screens to show the episode as stopped, with its track hidden, while the
            // pre-roll plays.
            updateUi(AudioUiController.STOP_EPISODE, hideTrack);
            // The pre-roll plays in episode context 1, so episode checks such as isEpisodePlaying
            // also hold during it.
            mediaServiceFacade.playFile(1, info.getPreRollUrl(), 0);
        } else {
            Integer position = episodePositions.get(info.getEpisodeUrl());
            // Starts at the position saved for this address, or at 0 the first time.
            mediaServiceFacade.playFile(1, info.getEpisodeUrl(), position == null ? 0 : position);
        }
        // Recorded even when the pre-roll plays, so isEpisodeSame already matches during the
        // pre-roll.
        mediaServiceFacade.setEpisodeAudioUrl(info.getEpisodeId());
    }

    public void pauseEpisode() {
        // Acts only in the episode context, so it never pauses the radio.
        if (getRawAudioServiceContext() == 1) {
            mediaServiceFacade.pause();
        }
    }

    public void stopEpisode() {
        if (getRawAudioServiceContext() == 1) {
            mediaServiceFacade.stop(0);
        }
    }

    /** Saves the position under the address of the audio that stopped or paused, so a pre-roll's end keeps its own. */
    public void saveLastEpisodePosition(int position) {
        episodePositions.put(mediaServiceFacade.getUrl(), position);
    }

    public boolean isEpisodePlaying() {
        return isPlaying() && getRawAudioServiceContext() == 1;
    }

    public boolean isEpisodeStopped() {
        // A paused episode counts as not stopped.
        return getRawAudioServiceContext() != 1 || getRawAudioServiceState() == 0;
    }

    /** True when the episode the service is pointed at is the one loaded. */
    public boolean isEpisodeSame() {
        String loaded = mediaServiceFacade.getEpisodeAudioUrl();
        // Compared ignoring case. An empty loaded id never matches, even against an empty episode
        // id.
        return !TextUtils.isEmpty(loaded) && loaded.equalsIgnoreCase(episodeInfo.getEpisodeId());
    }

    public boolean isEpisodeAdComplete() {
        return episodeInfo.getPrerollRequest() != 4;
    }

    public int getEpisodePosition() {
        // Returns 0 outside the episode context, and also while buffering, because the facade
        // reports 0 then.
        return getRawAudioServiceContext() == 1 ? mediaServiceFacade.getPosition() : 0;
    }

    public int getEpisodeDuration() {
        return getRawAudioServiceContext() == 1 ? mediaServiceFacade.getDuration() : 0;
    }

    public void seekPlayingPosition(int position) {
        // The facade ignores this unless audio is playing or paused.
        mediaServiceFacade.seekTo(position);
    }

    // ################################################## Volume

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Flags 0: no volume panel and no sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getVolumePercent() {
        // An integer percent rounded down: volume 7 of a maximum of 15 gives 700 / 15 = 46.
        return getVolume() * 100 / getMaxVolume();
    }

    // ################################################## Weather audio

    public boolean isWeatherAudioPlay() {
        // Counts the request phase and any state of context 6 other than stopped, paused and
        // buffering included.
        return weatherLoading || (getRawAudioServiceContext() == 6 && getRawAudioServiceState() != 0);
    }

    public WeatherAudio getWeatherAudio() {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    /**
     * Stores whether the radio plays in the listener, asks the weather service for the weather audio
     * of the latest location, then plays its lead, forecast and pre-roll in turn in place of what plays.
     */
    public void startWeatherAudio(final WeatherAudioListener listener) {
        weatherAudioListener = listener;
        // Saved before the request, so restoreCurrent can later be told whether to bring the radio
        // back.
        listener.setStoredAudioServiceState(isRadioPlaying());
        final LocationPair location = locationProvider.getLastestLocationPair();
        if (location == null) {
            // Without a location no request is made, and weatherLoading stays false.
            listener.onFailReceiveLocation();
            return;
        }
        weatherLoading = true;
        // The network read runs off the main thread, and its result comes back through the
        // main-looper handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(weatherServiceUrl + "?lat=" + location.getLatitude()
                            + "&lon=" + location.getLongitude()).openConnection();
                    // Codes of 400 and above read the error body, so a service error with an error
                    // field still reaches onErrorFromService.
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // The \\A delimiter makes next return the whole body as one token. An empty
                    // body throws here, is caught, and counts as a failed receive.
                    answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                } catch (Exception ex) {
                    // Any failure, whether network or JSON, leaves answer null.
                    LogFactory.get().e(AudioServiceController.class, "Weather service unavailable", ex);
                }
                final JSONObject weather = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the listener runs, whatever the
                        // outcome.
                        weatherLoading = false;
                        if (weather == null) {
                            listener.onFailReceiveWeather();
                        } else if (weather.has("error")) {
                            listener.onErrorFromService(weather.optString("error"));
                        } else {
                            // Missing fields become empty strings through optString.
                            weatherAudio = new WeatherAudio(weather.optString("lead"), weather.optString("forecast"), weather.optString("preroll"));
                            continuePlayAudioWeather();
                        }
                    }
                });
            }
        }).start();
    }

    /** Plays the next weather audio. */
    public void continuePlayAudioWeather() {
        // Plays, in context 6, the address that WeatherAudio.startNext hands back.
        mediaServiceFacade.playFile(6, weatherAudio.startNext(), 0);
    }

    /** Brings back what played before weather audio: the radio plays again if it played. */
    public void restoreCurrent(Object data) {
        // Only Boolean.TRUE brings the radio back; null or false leave things as they are.
        // playRadio may play the ad first if the start sequence was reset.
        if (Boolean.TRUE.equals(data)) {
            playRadio();
        }
    }

    // ################################################## Alarm

    /** Loads the alarm sound from the app's assets or from a file; onPrepared runs once it is ready. */
    public void prepareAlarm(String alarmFileName, boolean soundFromAssets, Runnable onPrepared) {
        try {
            // An asset is opened as a descriptor, which the facade reads by offset and length; a
            // file name is passed as a path. Either way the sound is loaded in context 7 without
            // starting.
            mediaServiceFacade.prepareFile(7, soundFromAssets ? appContext.getAssets().openFd(alarmFileName) : alarmFileName, onPrepared);
        } catch (Exception ex) {
            // When opening fails, onPrepared never runs.
            LogFactory.get().e(AudioServiceController.class, "Can't open alarm " + alarmFileName, ex);
        }
    }

    public void setAlarmVolume(float volume) {
        mediaServiceFacade.setVolume(volume);
    }

    public void playAlarmOnce() {
        // Looping is set on the loaded player before start. With nothing loaded, both calls do
        // nothing.
        mediaServiceFacade.setLooping(false);
        mediaServiceFacade.start();
    }

    public void playAlarmLoop() {
        mediaServiceFacade.setLooping(true);
        mediaServiceFacade.start();
    }

    public void stopPlayAlarm() {
        // Acts only in the alarm context, so other audio is left playing.
        if (getRawAudioServiceContext() == 7) {
            mediaServiceFacade.stop(0);
        }
    }

    public void shutdownAlarm() {
        if (getRawAudioServiceContext() == 7) {
            // Releases the player without sending a stop event to the alarm filter.
            mediaServiceFacade.release();
        }
    }

    /** After the alarm intro, ended or failed, the alarm wakes to the radio. */
    public void continueAlarmIntro(boolean error) {
        log("Alarm intro finished, error: " + error);
        // The error flag only reaches the log; the radio starts either way.
        playRadio();
    }
}
