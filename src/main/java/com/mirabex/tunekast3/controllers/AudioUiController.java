/*
 * Drives the on-screen controls for a radio stream and for podcast episodes, and keeps them in
 * step with the audio service. The service reports its state as intents to a receiver that
 * initialize registers. Each action is turned into calls to updateRadioUi, updateEpisodeUi and the
 * progress helpers, which loop over every ViewContainer in two maps keyed by the host ViewGroup.
 * User taps go the other way, as calls into the injected AudioServiceController. java.util.Timer
 * tasks poll the episode position, step a held skip button, poll the volume and auto-close the
 * volume menu, and all of them post their view work to the main looper through handlerWrapper.
 * initialize must run before views are added, and dispose unregisters the receiver, clears both
 * maps and cancels the volume, counting and position timers.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton controller for UI of audio service.
 * 
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {
	// ################################################## Constants

	public static final String BUFFERING_RADIO = "com.mirabex.KNTHAMAudioUiController.BufferingRadio";
	/**
	 * These action names, starting with BUFFERING_RADIO above, do two jobs: they are the
	 * broadcasts that getIntentFilter subscribes to, and they are the action strings that the
	 * receiver passes to updateRadioUi and updateEpisodeUi.
	 */
	public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.KNTHAMAudioUiController.BufferingStreamPercent";
	public static final String PLAY_RADIO = "com.mirabex.KNTHAMAudioUiController.PlayRadio";
	public static final String PAUSE_RADIO = "com.mirabex.KNTHAMAudioUiController.PauseRadio";
	public static final String RECONNECTED_STREAM = "com.mirabex.KNTHAMAudioUiController.ReconnectedStream";
	public static final String BUFFERING_EPISODE = "com.mirabex.KNTHAMAudioUiController.BufferingEpisode";
	public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.KNTHAMAudioUiController.BufferingEpisodePercent";
	public static final String PLAY_EPISODE = "com.mirabex.KNTHAMAudioUiController.PlayEpisode";
	public static final String RESUME_EPISODE = "com.mirabex.KNTHAMAudioUiController.ResumeEpisode";
	public static final String PAUSE_EPISODE = "com.mirabex.KNTHAMAudioUiController.PauseEpisode";
	public static final String STOP_EPISODE = "com.mirabex.KNTHAMAudioUiController.StoppedEpisode";
	public static final String STREAM_ERROR = "com.mirabex.KNTHAMAudioUiController.StreamError";
	public static final String EPISODE_INFO = "com.mirabex.KNTHAMAudioUiController.EpisodeInfo";

	/**
	 * Boolean extra on pause and stop episode intents. True hides the time labels and disables the
	 * seek and skip controls, false shows and enables them, and intents with no extras leave those
	 * controls as they are.
	 */
	public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

	// ################################################## Fields

	private static final int COUNTING_TIMER_PERIOD = 1000;
	/**
	 * Milliseconds between polls of the episode position that move every episode seek bar.
	 */
	private static final int TIMER_PERIOD = 1000;

	/**
	 * Filled in by the injector. Every playback command and state query in this class is delegated
	 * to audioServiceController.
	 */
	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private UiCalculations uiCalculations;

	/**
	 * Built in initialize over the main looper. Every timer task posts its view changes through
	 * it, so views are touched only on the UI thread. It is null until initialize has run.
	 */
	private HandlerWrapper handlerWrapper;

	/**
	 * Application context taken in initialize. It is used to send broadcasts, load resources and
	 * animations, and register or unregister the receiver.
	 */
	private Context appContext;

	/**
	 * Polls the episode position every TIMER_PERIOD. It starts on PLAY_EPISODE and stops on
	 * STOP_EPISODE or dispose.
	 */
	private Timer positionTimer;
	/**
	 * Exists only while a skip button is held down, stepping currentPosition once per
	 * COUNTING_TIMER_PERIOD.
	 */
	private Timer countingTimer;
	/**
	 * One-shot timer that closes the volume menu after 5000 ms by clicking its backdrop.
	 */
	private Timer closeVolumeMenuTimer;
	/**
	 * Fixed-rate 500 ms poll of the volume, running from initialize until dispose, so the volume
	 * bars also follow changes that are not made through them.
	 */
	private Timer audioUpdateTimer;

	/**
	 * Step in milliseconds (+30000 forward, -30000 back) that is added while a skip button is
	 * held; handleRewindForward sets it on touch down.
	 */
	private int currentDelta;
	/**
	 * Position, in milliseconds, being built up while a skip button is held. It is shown in the
	 * time labels and is sought to when the button is released.
	 */
	private int currentPosition;

	/**
	 * True while a skip button is held, so the position timer does not overwrite the preview. It
	 * is read and written under this object's monitor.
	 */
	private boolean stopAutoRefreshSeekBar = false;
	private volatile int maxAllowedPosition;

	/**
	 * Guards initialize and dispose, so a repeated call to either does nothing.
	 */
	private boolean inited = false;
	/**
	 * Volume saved at mute time, or -1 when not muted. A mute tap while it is -1 saves the volume
	 * and sets 0; any other value is restored and the field goes back to -1. Dragging the volume
	 * bar by hand also resets it to -1.
	 */
	private int beforeMuteSoundLevel = -1;
	/**
	 * Taken from the latest addEpisodePlayerView call and read by tryToSeekOn.
	 */
	private boolean isLocal = false;
	/**
	 * Radio player views keyed by their host ViewGroup. Every radio update loops over all values,
	 * so each registered screen shows the same state. Adding the same key again replaces its
	 * container.
	 */
	private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
	/**
	 * Episode player views keyed by their host ViewGroup. Episode updates, progress and
	 * track-state changes apply to all of them together.
	 */
	private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();

	/**
	 * Lets only one round of reconnect dialogs show at a time. It is set before the dialogs are
	 * posted and cleared when one is cancelled, always under messageBoxLocker.
	 */
	private boolean isMessageShowing = false;
	private Object messageBoxLocker = new Object();

	/**
	 * Hands the radio player's views to uiCalculations.setup. Some calls pass the whole form with
	 * a view id as the key; others pass a single view found in the form under a shared key. The
	 * play, pause and loading frames and their backgrounds share ui_player_button_size, and the
	 * button labels share ui_player_button_label_size.
	 */
	private void initializePlayerSizes(ViewContainer mainForm) {
		uiCalculations.setup(R.id.main_player, mainForm);

		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.player_button_frame_layout));
		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.play_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.pause_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.loading_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.play_image_view_background));
		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.play_image_view));

		uiCalculations.setup(R.id.ui_player_button_label_size, mainForm.getView(R.id.play_image_button));

		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.pause_image_button_background));

		uiCalculations.setup(R.id.ui_player_button_label_size, mainForm.getView(R.id.pause_image_button));

		uiCalculations.setup(R.id.ui_player_button_size, mainForm.getView(R.id.loading_image_view));

		uiCalculations.setup(R.id.ui_player_button_label_size, mainForm.getView(R.id.connect_image_button));

		uiCalculations.setup(R.id.ui_player_button_label_size, mainForm.getView(R.id.buffering_image_button));
		uiCalculations.setup(R.id.ui_player_top_buffering_margin, mainForm.getView(R.id.buffering_text_view));

		uiCalculations.setup(R.id.menu_image_view, mainForm);
		uiCalculations.setup(R.id.bottom_share_image_view, mainForm);
		uiCalculations.setup(R.id.volume_bar_mute_image_view, mainForm);

		uiCalculations.setup(R.id.bottom_mute_image_view, mainForm);
		// The bottom-mute key is also applied to the volume-bar mute icon.
		uiCalculations.setup(R.id.bottom_mute_image_view, mainForm.getView(R.id.volume_bar_mute_image_view));

		uiCalculations.setup(R.id.volume_bar_player_seekbar, mainForm);
		uiCalculations.setup(R.id.bottom_volume_controls_layout, mainForm);
		uiCalculations.setup(R.id.bottom_volume_menu_image_view, mainForm);
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, mainForm.getView(R.id.volume_bar_layout));
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, mainForm.getView(R.id.bottom_controls_layout));

		uiCalculations.setup(R.id.station_image_view, mainForm);
	}

	/** Stream receiver */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			if (BUFFERING_RADIO.equals(intentAction)) {
				updateRadioUi(BUFFERING_RADIO);
				// The extras are passed on so that EXTRA_EPISODE_HIDE_TRACK can show or hide the
				// episode track controls.
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
				updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
				// Buffer percent is ignored unless an episode is playing, and an intent without
				// extras changes nothing.
				if (audioServiceController.isEpisodePlaying()) {
					final Bundle extras = intent.getExtras();
					if (extras != null) {
						final int percent = extras.getInt(MediaPlayerService.BUFFER_PERCENT);
						// The latest buffer percent is kept and also drawn, as that share of the
						// duration, as the secondary progress of every episode seek bar.
						maxAllowedPosition = percent;
						updateProgressBuffer(percent);
					}
				}
			} else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
				// Defaults to 0 when the extra is missing; updateStreamProgress then clamps the
				// value to 0..100.
				final int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
				updateStreamProgress(percent);
			} else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
				updateRadioUi(PLAY_RADIO);
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
				// Pausing the radio also zeroes every episode bar and time label before the radio
				// views switch to paused.
				resetEpisodeProgress();
				updateRadioUi(PAUSE_RADIO);
			} else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
				// Polling starts first, then the time labels and bar maximum are set from the
				// service. Polled positions go through SeekBar.setProgress, which clamps to that
				// maximum.
				startPositionTimer();
				initializeEpisodeInfoIndicators();
				updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
				updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
				// Polling stops before the bars are zeroed, so the timer does not keep refilling
				// them afterwards.
				stopPositionTimer();
				resetEpisodeProgress();
				updateEpisodeUi(STOP_EPISODE, intent.getExtras());
			} else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
				// The reconnect notice appears as a dialog over each radio view; showErrorMessage
				// allows only one round at a time.
				showErrorMessage(appContext.getString(R.string.stream_reconnected));
			}

		}
	};

	@Override
	public void configure(Context context, final Object params) {
		audioServiceController.configure(context, params);
	}

	@Override
	public void initialize(Context context, int initContext) {
		if (!inited) {
			appContext = context.getApplicationContext();

			isClosed = false;
			audioServiceController.initialize(appContext, initContext);
			handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
			audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
			startVolumeUpdateTimer();
			inited = true;
		}
	}

	/**
	 * Re-syncs the radio views with the controller's current state. Broadcasts that arrived while
	 * no radio view was registered looped over an empty map and changed nothing. Buffering shows
	 * the spinner, playing shows the play view, and any other state shows paused.
	 */
	public void updateViewAfterRecume() {
		if (audioServiceController.isRadioPlaying()) {
			if (audioServiceController.isBuffering()) {
				updateRadioUi(BUFFERING_RADIO);
			} else {
				updateRadioUi(PLAY_RADIO);
			}
		} else {
			updateRadioUi(PAUSE_RADIO);
		}
	}

	@Override
	public boolean isInitialized() {
		return inited;
	}

	@Override
	public void dispose() {
		if (inited) {
			inited = false;
			audioServiceController.dispose();
			isClosed = true;
			handlerWrapper.dispoce();
			audioServiceReceiver.unregisterReceiver(appContext);
			radioViewContainers.clear();
			episodeViewContainers.clear();
			cancelVolumeUpdateTimer();
			stopCountingTimer();
			stopPositionTimer();
		}
	}

	public void onPlayRadio() {
		audioServiceController.playRadio();
	}

	public void onPauseRadio() {
		audioServiceController.pauseRadio();
	}

	public void onPlayEpisode() {
		audioServiceController.playEpisode();
	}

	/**
	 * Alarm calls pass straight through to the service controller, and onPrepared is handed on
	 * unchanged.
	 */
	public void prepareAlarm(final String alarmFileName, boolean soundFromAssets, final Runnable onPrepared) {
		audioServiceController.prepareAlarm(alarmFileName, soundFromAssets, onPrepared);
	}

	public void setAlarmVolume(float volume) {
		audioServiceController.setAlarmVolume(volume);
	}

	public void playAlarmOnce() {
		audioServiceController.playAlarmOnce();
	}

	public void playAlarmLoop() {
		audioServiceController.playAlarmLoop();
	}

	public void stopPlayAlarm() {
		audioServiceController.stopPlayAlarm();
	}

	public void shutdownAlarm() {
		audioServiceController.shutdownAlarm();
	}

	/**
	 * The URL is switched before playEpisode so that play uses the episode given here.
	 */
	public void onPlayEpisode(String episodeId, String episodeUrl, String preRollUrl) {
		audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, preRollUrl);
		audioServiceController.playEpisode();
	}

	public void onPauseEpisode() {
		audioServiceController.pauseEpisode();
	}

	/**
	 * Wires the listeners, volume bar and sizing for a radio player and stores the result.
	 * rootLayout must contain volume_bar_layout and main_volume_menu_clickable, because the volume
	 * menu is looked up there rather than in viewToAdd.
	 */
	public void addRadioPlayerView(ViewGroup viewToAdd, ViewGroup rootLayout) {
		synchronized (this) {
			radioViewContainers.put(viewToAdd, createStreamViewContainer(viewToAdd, rootLayout));
		}
	}

	/**
	 * Only removes the container from the map; the views keep their listeners. An unknown key is
	 * logged, not thrown.
	 */
	public void removeRadioPlayerView(ViewGroup viewToRemove) {
		synchronized (this) {
			if (radioViewContainers != null) {
				ViewContainer viewContainer = radioViewContainers.get(viewToRemove);
				if (viewContainer != null) {
					radioViewContainers.remove(viewToRemove);
				} else {
					LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (viewToRemove == null ? "null" : viewToRemove.toString()));
				}
			}
		}
	}

	/**
	 * Chooses how to wire an episode player from the raw service state and context and from
	 * isSameId, which compares the value returned by getEpisodeAudioUrl with episodeId, ignoring
	 * case. Example: state 2, context 1, same id gives a live container showing buffering; state 1
	 * with a different id gives a container whose button switches the service to this episode.
	 * Outside podcast context the service is pointed at this episode at once. Every branch hides
	 * the track controls of all episode views until the ad is complete.
	 */
	public ViewContainer addEpisodePlayerView(ViewGroup viewToAdd, String episodeId, String urlToPlay, String preRollUrl, boolean isLocal) {
		this.isLocal = isLocal;
		String currentEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
		int state = audioServiceController.getRawAudioServiceState();
		int context = audioServiceController.getRawAudioServiceContext();

		// raw service state: 1 and 2 mean playing (2 while buffering), 3 means paused; raw context 1 is a podcast
		final boolean isPlaying = state == 1 || state == 2;
		final boolean isPaused = state == 3;
		final boolean isPlayingPodcast = context == 1;
		final boolean isSameId = !TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(episodeId)
				&& currentEpisodeId.equalsIgnoreCase(episodeId);

		ViewContainer retViewContainer;
		if (isPlayingPodcast) {
			if (isPlaying) {
				if (isSameId) {
					// State 2 shows the spinner and state 1 the pause icon.
					String action = state == 2 ? BUFFERING_EPISODE : PLAY_EPISODE;
					retViewContainer = createEpisodeViewContainerForCurrent(viewToAdd);
					episodeViewContainers.put(viewToAdd, retViewContainer);
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);

					// Extras are null, so updateEpisodeUi leaves the track controls to the ad
					// check above.
					updateEpisodeUi(action, null);
				} else {
					retViewContainer = createEpisodeViewContainerForOther(viewToAdd, true, episodeId, urlToPlay, preRollUrl);
					episodeViewContainers.put(viewToAdd, retViewContainer);
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);
				}
			} else if (isPaused) {
				// Paused on this same episode: the live container is built and shows the play
				// icon.
				if (isSameId) {
					retViewContainer = createEpisodeViewContainerForCurrent(viewToAdd);
					episodeViewContainers.put(viewToAdd, retViewContainer);
					updateEpisodeUi(PAUSE_EPISODE, null);
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);
				} else {
					retViewContainer = createEpisodeViewContainerForOther(viewToAdd, false, episodeId, urlToPlay, preRollUrl);
					episodeViewContainers.put(viewToAdd, retViewContainer);
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);
				}
			} else {
				// Podcast context but neither playing nor paused: treated like a different
				// episode, with a button that starts it.
				retViewContainer = createEpisodeViewContainerForOther(viewToAdd, false, episodeId, urlToPlay, preRollUrl);
				episodeViewContainers.put(viewToAdd, retViewContainer);
				if (!audioServiceController.isEpisodeAdComplete())
					episodeChangePlayerTrackState(false);
			}
		} else {
			// The service is pointed at this episode without starting playback; the new
			// container's play button then plays it.
			audioServiceController.changeEpisodeUrl(episodeId, urlToPlay, preRollUrl);
			synchronized (this) {
				retViewContainer = createEpisodeViewContainer(viewToAdd);
				episodeViewContainers.put(viewToAdd, retViewContainer);
				if (!audioServiceController.isEpisodeAdComplete())
					episodeChangePlayerTrackState(false);
			}
		}
		return retViewContainer;
	}

	/**
	 * Mirror of removeRadioPlayerView for episode views. A missing key is only logged.
	 */
	public void removeEpisodePlayerView(ViewGroup viewToRemove) {
		synchronized (this) {
			if (episodeViewContainers != null) {
				ViewContainer viewContainer = episodeViewContainers.get(viewToRemove);
				if (viewContainer != null) {
					episodeViewContainers.remove(viewToRemove);
				} else {
					LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (viewToRemove == null ? "null" : viewToRemove.toString()));
				}
			}
		}
	}

	/**
	 * Restarts the radio only when the controller reports it was interrupted; otherwise it does
	 * nothing.
	 */
	public void playInterruptedRadio() {
		if (audioServiceController.isRadioInterrupted()) {
			onPlayRadio();
		}
	}

	public boolean isRadioStopped() {
		return audioServiceController.isRadioStopped();
	}

	public boolean isEpisodeStoppedy() {
		return audioServiceController.isEpisodeStopped();
	}

	public int getRawAudioServiceState() {
		return audioServiceController.getRawAudioServiceState();
	}

	public void stopEpisode() {
		audioServiceController.stopEpisode();
	}

	/**
	 * Lets callers show the buffering or paused radio look without waiting for a broadcast.
	 */
	public void displayRadioWaiting() {
		updateRadioUi(BUFFERING_RADIO);
	}

	public void displayRadioStopped() {
		updateRadioUi(PAUSE_RADIO);
	}

	/**
	 * Wraps the player view and wires its stream and volume controls. The caller stores the
	 * result.
	 */
	private ViewContainer createStreamViewContainer(final View playerView, ViewGroup rootLayout) {
		final ViewContainer mainForm = new ViewContainer(playerView);
		initializeStreamButton(mainForm, rootLayout);
		initializeVolumeBar(mainForm);
		return mainForm;
	}

	/**
	 * Used for the episode the service already holds. The seek bar takes the live duration and
	 * position, and progress is not reset.
	 */
	private ViewContainer createEpisodeViewContainerForCurrent(final ViewGroup viewToAdd) {
		final ViewContainer container = new ViewContainer(viewToAdd);
		initializeEpisodePlayButtonForCurrent(container);
		initializeEpisodeForwardButton(container);
		initializeEpisodeBackButton(container);
		initializeEpisodeProgressBarForCurrent(container);
		return container;
	}

	/**
	 * Builds a full container for a newly selected episode. resetEpisodeProgress runs before the
	 * caller puts this container in the map, so it zeroes the episode views that are already
	 * registered.
	 */
	private ViewContainer createEpisodeViewContainer(final View playerView) {
		final ViewContainer container = new ViewContainer(playerView);
		initializeEpisodePlayButton(container);
		initializeEpisodeForwardButton(container);
		initializeEpisodeBackButton(container);
		initializeEpisodeProgressBar(container);
		resetEpisodeProgress();
		return container;
	}

	/**
	 * Used for an episode the service is not holding. Its button switches the service to that
	 * episode, the skip buttons lose their touch listeners, and the seek bar is zeroed with no
	 * listener. A failure while removing a listener is logged so the rest still runs.
	 */
	private ViewContainer createEpisodeViewContainerForOther(final ViewGroup view, boolean isPlay, String epidodeId, String urlToPlay, String preRollUrl) {
		final ViewContainer container = new ViewContainer(view);
		initializeEpisodePlayButtonEpisodeOther(view, container, isPlay, epidodeId, urlToPlay, preRollUrl);
		try {
			view.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
		} catch (Throwable th) {
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
		}
		try {
			view.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
		} catch (Throwable th) {
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
		}

		initializeEpisodeProgressBarForOther(container);
		return container;
	}

	/**
	 * Wires every radio control inside the container, plus the volume menu found in rootLayout.
	 * The volume menu has its own show and hide animations and auto-close.
	 */
	private void initializeStreamButton(final ViewContainer container, final ViewGroup rootLayout) {
		container.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The play and pause buttons both toggle on the service's real state, whichever
				// icon is visible.
				if (audioServiceController.isRadioPlaying()) {
					onPauseRadio();
				} else {
					onPlayRadio();
				}
			}
		});
		container.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioServiceController.isRadioPlaying()) {
					onPauseRadio();
				} else {
					onPlayRadio();
				}
			}
		});
		// While connecting or buffering, a tap on the spinner, the buffering icon or the percent
		// text cancels by pausing the radio.
		View.OnClickListener connectingClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				audioServiceController.pauseRadio();
			}
		};
		container.getView(R.id.connect_image_button).setOnClickListener(connectingClickListener);
		container.getView(R.id.buffering_image_button).setOnClickListener(connectingClickListener);
		container.getView(R.id.buffering_text_view).setOnClickListener(connectingClickListener);

		((ImageView) container.getView(R.id.play_image_view_background)).setAlpha(128);
		container.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu tap is sent as an app-wide broadcast with a text extra, so any
				// registered receiver for that action handles it.
				Intent intent = new Intent();
				intent.setAction("com.mirabex.KNTHAM.menuItemClicked");
				intent.putExtra("com.mirabex.KNTHAM.menuItemExtras", "Open menu");
				appContext.sendBroadcast(intent);
			}
		});

		container.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}
				checkSoundMute((ImageView) v);
			}
		});

		// Shared toggle for both mute icons. Example: volume 7, first tap saves 7 and sets 0;
		// second tap sets 7 and the saved value returns to -1. Only the tapped icon is redrawn
		// here; the next volume poll sets the bar, whose onProgressChanged redraws both icons.
		View.OnClickListener muteListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}
				checkSoundMute((ImageView) v);
			}
		};

		container.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteListener);
		container.getView(R.id.bottom_mute_image_view).setOnClickListener(muteListener);

		container.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.KNTHAM.menuItemClicked");
				intent.putExtra("com.mirabex.KNTHAM.menuItemExtras", "Share");
				appContext.sendBroadcast(intent);

			}
		});

		// Both layouts come from rootLayout, so each root must contain them.
		final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout.findViewById(R.id.volume_bar_layout);
		final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout.findViewById(R.id.main_volume_menu_clickable);
		final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);
		final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);

		// Shows the menu and sizes the clickable backdrop to fill the space above it. measure(0,
		// 0) measures with no limit so the menu height is known before layout. Example: root 1920
		// px and menu 300 px give a 1620 px backdrop.
		View.OnClickListener openVolumeMenu = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeMenuLayout.setVisibility(View.VISIBLE);
				volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
				volumeMenuLayout.measure(0, 0);
				int volumeHeight = volumeMenuLayout.getMeasuredHeight();
				int screenHeight = rootLayout.getMeasuredHeight();
				int clickableBackgroundHeight = screenHeight - volumeHeight;
				ViewGroup.LayoutParams params = volumeMenuBackgroundLayout.getLayoutParams();
				params.height = clickableBackgroundHeight;
				volumeMenuBackgroundLayout.setLayoutParams(params);
				volumeMenuLayout.startAnimation(showVolumeBarAnim);
			}
		};

		container.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
		container.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);
		// The tag keeps the backdrop so the auto-close timer can close the menu by clicking it.
		container.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);
		// A tap on the backdrop hides the menu and the backdrop and cancels the pending
		// auto-close.
		volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeMenuBackgroundLayout.setVisibility(View.GONE);
				cancelCloseVolumeMenuTimer();
				volumeMenuLayout.startAnimation(hideVolumeBarAnim);
				volumeMenuLayout.setVisibility(View.GONE);

			}
		});

		// The 5000 ms auto-close countdown starts only when the show animation ends.
		showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				startCloseVolumeMenuTimer();
			}
		});

		hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		initializeStationButton(container);
		initializePlayerSizes(container);
	}

	/**
	 * Reads the stored StationProfile on a new thread. The logo load and the station click
	 * listener happen only when a profile exists. The listener is attached through handlerWrapper
	 * on the main looper, and a tap broadcasts the station web-site URL.
	 */
	private void initializeStationButton(final ViewContainer container) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
				if (stationProfile != null) {
					loadLogoImage(container, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
					handlerWrapper.post(new Runnable() {

						@Override
						public void run() {
							container.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setAction("com.mirabex.KNTHAM.sliderOrCurrentMasterItemClicked");
									intent.putExtra("action_type", "web1");
									intent.putExtra("action_url", stationProfile.getWebSiteUrl());
									appContext.sendBroadcast(intent);
								}
							});
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Loads the logo asynchronously by URL, passing the md5 on to the loader. The bitmap is
	 * decoded in the callback and set on the main thread. A null result or a failed decode leaves
	 * the image unchanged.
	 */
	private void loadLogoImage(ViewContainer container, final String url, String md5) {
		final ImageView menuButtonView = container.getImageView(R.id.station_image_view);
		LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
		LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
		imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {

			@Override
			public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
				LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
				if (imageLoaderResult != null) {
					LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
					final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
					if (bitmap != null) {
						handlerWrapper.post(new Runnable() {

							@Override
							public void run() {
								LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
								menuButtonView.setImageBitmap(bitmap);
							}
						});
					}
				}

			}
		}, null);
	}

	/**
	 * The icon follows the real volume rather than beforeMuteSoundLevel, so a volume dragged down
	 * to 0 also shows as muted.
	 */
	private void checkSoundMute(ImageView imageView) {
		if (audioServiceController.getVolume() == 0) {
			imageView.setImageResource(R.drawable.speaker_mute);
		} else {
			imageView.setImageResource(R.drawable.speaker);
		}
	}

	/**
	 * Pauses only when the service holds this same episode and it is playing; in any other case it
	 * plays.
	 */
	private void initializeEpisodePlayButton(final ViewContainer container) {
		container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					onPauseEpisode();
				} else {
					onPlayEpisode();
				}
			}
		});
	}

	private void initializeEpisodePlayButtonForCurrent(final ViewContainer container) {
		container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					onPauseEpisode();
				} else {
					onPlayEpisode();
				}
			}
		});
	}

	/**
	 * Changes every registered episode view, not just one. False makes the time labels INVISIBLE,
	 * which keeps their layout space, and disables the seek bar and both skip buttons; true
	 * reverses that.
	 */
	public void episodeChangePlayerTrackState(boolean enabled) {

		for (ViewContainer container : episodeViewContainers.values()) {
			if (enabled) {
				container.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
				container.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
				container.getView(R.id.episode_seekbar).setEnabled(true);
				container.getView(R.id.episode_rewind_button).setEnabled(true);
				container.getView(R.id.episode_forward_button).setEnabled(true);
			} else {
				container.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
				container.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
				container.getView(R.id.episode_seekbar).setEnabled(false);
				container.getView(R.id.episode_rewind_button).setEnabled(false);
				container.getView(R.id.episode_forward_button).setEnabled(false);
			}
		}
	}

	/**
	 * On tap, this view's container is dropped, the service is pointed at the new episode, and the
	 * view is rebuilt as a full container. Then every episode view shows buffering and playback
	 * starts. Removal must come first because createEpisodeViewContainer resets the views still in
	 * the map.
	 */
	private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove, final ViewContainer viewContainer, boolean isPlay, final String episodeId, final String urlToPlay, final String prerollUrl) {
		viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeEpisodePlayerView(viewToRemove);
				audioServiceController.changeEpisodeUrl(episodeId, urlToPlay, prerollUrl);
				synchronized (this) {
					ViewContainer retViewContainer = createEpisodeViewContainer(viewToRemove);
					episodeViewContainers.put(viewToRemove, retViewContainer);
				}
				updateEpisodeUi(BUFFERING_EPISODE, null);
				onPlayEpisode();
			}
		});
	}

	/**
	 * Holding forward steps ahead 30000 ms per tick while the same episode plays. Otherwise it
	 * returns false so the touch is not consumed.
	 */
	private void initializeEpisodeForwardButton(final ViewContainer container) {
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
		container.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					return handleRewindForward(event, 30 * 1000);
				}
				return false;
			}
		});
	}

	/**
	 * Holding rewind steps back 30000 ms per tick, under the same conditions as forward.
	 */
	private void initializeEpisodeBackButton(final ViewContainer container) {
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
		container.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogFactory.get().i(AudioUiController.class, "backward is touched");
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					return handleRewindForward(event, -30 * 1000);
				}
				return false;
			}
		});
	}

	/**
	 * Reads the position and duration once and applies them to the time labels and the bar maximum
	 * of every episode view.
	 */
	private void initializeEpisodeInfoIndicators() {
		int position = audioServiceController.getEpisodePosition();
		int duration = audioServiceController.getEpisodeDuration();
		updateProgressTime(position, duration);
		updateProgressMaxPosition(duration);
	}

	/**
	 * A maximum of 0 and no listener mean this bar can neither show progress nor seek. The time
	 * text is hidden and its background placeholders are shown.
	 */
	private void initializeEpisodeProgressBarForOther(final ViewContainer container) {
		SeekBar seekBar = (SeekBar) container.getView(R.id.episode_seekbar);
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setSecondaryProgress(0);
		seekBar.setMax(0);
		seekBar.setProgress(0);
		container.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
		container.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
		container.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
		container.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
	}

	/**
	 * Shows the time labels, hides their placeholders, and lets the bar seek. The maximum is set
	 * later, by initializeEpisodeInfoIndicators on PLAY_EPISODE.
	 */
	private void initializeEpisodeProgressBar(final ViewContainer container) {
		container.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		container.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

		((SeekBar) container.getView(R.id.episode_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				if (audioServiceController.isEpisodePlaying()) {
					// Seeks only on release and only while playing. Progress is in milliseconds,
					// because the bar maximum is the episode duration.
					audioServiceController.seekPlayingPosition(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Both polled and dragged progress redraw the time labels of every episode view
				// from this bar's values.
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
		});
	}

	private void initializeEpisodeProgressBarForCurrent(final ViewContainer container) {
		container.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		container.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

		SeekBar seekBar = ((SeekBar) container.getView(R.id.episode_seekbar));
		// The maximum is set before the progress so the position is not clamped to an earlier,
		// smaller maximum.
		seekBar.setMax(audioServiceController.getEpisodeDuration());
		seekBar.setProgress(audioServiceController.getEpisodePosition());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				if (audioServiceController.isEpisodePlaying()) {
					audioServiceController.seekPlayingPosition(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
		});
	}

	/**
	 * Hold-to-skip. DOWN freezes auto-refresh, records the delta and start position, and starts
	 * counting; UP stops counting and seeks to the built-up position; CANCEL stops without
	 * seeking. Other actions return false. Example: at 60000 ms with forward held through three
	 * ticks (the first fires at once), the release seeks to 150000.
	 */
	private boolean handleRewindForward(MotionEvent event, int delta) {
		if (audioServiceController.isEpisodePlaying()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				synchronized (this) {
					stopAutoRefreshSeekBar = true;
				}
				currentDelta = delta;
				currentPosition = audioServiceController.getEpisodePosition();
				startCountingTimer();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				stopCountingTimer();
				tryToSeekOn(currentPosition);
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				stopCountingTimer();
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * STREAM_ERROR is subscribed here along with every other action.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
		intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
		intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
		intentFilter.addAction(AudioUiController.BUFFERING_STREAM_PERCENT);
		intentFilter.addAction(AudioUiController.PLAY_EPISODE);
		intentFilter.addAction(AudioUiController.PLAY_RADIO);
		intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
		intentFilter.addAction(AudioUiController.PAUSE_RADIO);
		intentFilter.addAction(AudioUiController.RESUME_EPISODE);
		intentFilter.addAction(AudioUiController.STOP_EPISODE);
		intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
		intentFilter.addAction(AudioUiController.STREAM_ERROR);
		return intentFilter;
	}

	/**
	 * Replaces any running timer. The first tick fires at once, then one every TIMER_PERIOD, and
	 * each tick reads the position on the main thread.
	 */
	private synchronized void startPositionTimer() {
		if (positionTimer != null) {
			stopPositionTimer();
		}

		positionTimer = new Timer("UpdateProgressUpdateTimer");
		positionTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						int position = audioServiceController.getEpisodePosition();
						// Read under the same monitor that handleRewindForward writes it under;
						// while a skip is held the bars keep their current position.
						boolean localStopAutoRefreshSeekBar = true;
						synchronized (AudioUiController.this) {
							localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
						}
						if (!localStopAutoRefreshSeekBar) {
							updateProgressPosition(position);
						}
					}
				});
			}
		}, 0, TIMER_PERIOD);
	}

	private synchronized void stopPositionTimer() {
		if (positionTimer != null) {
			positionTimer.cancel();
			positionTimer = null;
		}
	}

	/**
	 * Each tick adds currentDelta and clamps the result to 0..duration-1000. Only the time labels
	 * change, not the bars. Example: duration 600000, position 590000, +30000 gives 620000,
	 * clamped to 599000; 10000 with -30000 clamps to 0.
	 */
	protected synchronized void startCountingTimer() {
		if (countingTimer != null)
			stopCountingTimer();

		countingTimer = new Timer("SetProgressUpdateTimer");
		countingTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						currentPosition = currentPosition + currentDelta;
						if (currentPosition < 0)
							currentPosition = 0;

						final int duration = audioServiceController.getEpisodeDuration();

						if (currentPosition > duration - 1000) {
							currentPosition = duration - 1000;
						}

						updateProgressTime(currentPosition, duration);
					}
				});
			}
		}, 0, COUNTING_TIMER_PERIOD);

	}

	private synchronized void stopCountingTimer() {
		if (countingTimer != null) {
			countingTimer.cancel();
			countingTimer = null;
		}
	}

	/**
	 * Ignored unless an episode is playing, so a release after playback stopped does not seek.
	 */
	public void tryToSeekOn(int position) {
		LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);
		if (audioServiceController.isEpisodePlaying()) {
			if (isLocal) {
				audioServiceController.seekPlayingPosition(position);
			} else {
				audioServiceController.seekPlayingPosition(position);
			}
		}
	}

	/**
	 * The bar range is the controller's maximum volume, so progress is in volume steps while the
	 * label shows a percent. A ScaleDrawable draws nothing at level 0, so the thumb is set to
	 * level 1 to be visible.
	 */
	private void initializeVolumeBar(ViewContainer mainForm) {
		final ImageView radioMuteButon = (ImageView) mainForm.getView(R.id.volume_bar_mute_image_view);
		final ImageView bottomMadioMuteButon = (ImageView) mainForm.getView(R.id.bottom_mute_image_view);
		final SeekBar seekBar = (SeekBar) mainForm.getView(R.id.volume_bar_player_seekbar);
		TextView volumeMenuVolumeLabel = (TextView) mainForm.getView(R.id.bottom_volume_menu_text_view);

		if (seekBar != null) {
			ScaleDrawable thumb = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
			thumb.setLevel(1);
			seekBar.setThumb(thumb);
			seekBar.setMax(audioServiceController.getMaxVolume());
			seekBar.setProgress(audioServiceController.getVolume());
			volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Applies the final value, refreshes every radio volume bar and label, and
					// restarts the auto-close countdown.
					audioServiceController.setVolume(seekBar.getProgress());
					final int maxVolume = audioServiceController.getMaxVolume();
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
					startCloseVolumeMenuTimer();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Auto-close is held off while the user drags.
					cancelCloseVolumeMenuTimer();
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					final int maxVolume = audioServiceController.getMaxVolume();
					audioServiceController.setVolume(progress);
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);

					if (fromUser) {
						beforeMuteSoundLevel = -1;
					}

					checkSoundMute(radioMuteButon);
					checkSoundMute(bottomMadioMuteButon);
				}
			});
		}
	}

	/**
	 * One-shot after 5000 ms. It clicks each radio view's backdrop through the tag set in
	 * initializeStreamButton, which hides the menu. An exception for one view is swallowed so the
	 * other views are still handled.
	 */
	public void startCloseVolumeMenuTimer() {
		cancelCloseVolumeMenuTimer();
		closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
		closeVolumeMenuTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						for (ViewContainer viewContainer : radioViewContainers.values()) {
							try {
								View view = viewContainer.getView(R.id.bottom_volume_menu_image_view);
								if (view != null && view.getTag() != null && view.getTag() instanceof View) {
									((View) view.getTag()).performClick();
								}
							} catch (Exception ex) {

							}
						}
					}

				});
			}
		}, 5000);
	}

	public void cancelCloseVolumeMenuTimer() {
		if (closeVolumeMenuTimer != null) {
			closeVolumeMenuTimer.cancel();
			closeVolumeMenuTimer = null;
		}
	}

	/**
	 * Restarts polling: any running timer is cancelled, then a new one reads the volume at once
	 * and every 500 ms after.
	 */
	public void startVolumeUpdateTimer() {
		cancelVolumeUpdateTimer();

		if (audioUpdateTimer == null) {
			audioUpdateTimer = new Timer("UpdateVolumeTimer");
			audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {

						@Override
						public void run() {
							final int maxVolume = audioServiceController.getMaxVolume();
							final int volume = audioServiceController.getVolume();
							updateVolumeSeekbar(volume, maxVolume);
						}

					});
				}
			}, 0, 500);
		}
	}

	public void cancelVolumeUpdateTimer() {
		if (audioUpdateTimer != null) {
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}

	public String getCurrentServiceUrl() {
		return audioServiceController.getCurrentServiceUrl();
	}

	// ################################################## UI Updates

	private synchronized void updateRadioUi(final String action) {
		for (ViewContainer view : radioViewContainers.values()) {
			if (PLAY_RADIO.equals(action)) {
				View loadingAnimationView = view.getView(R.id.loading_image_view);
				loadingAnimationView.clearAnimation();
				view.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				view.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				view.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);

				View fadeAnimationView = view.getView(R.id.play_image_view);
				setAnimationsForView(fadeAnimationView);
			} else if (BUFFERING_RADIO.equals(action)) {
				View animView;
				animView = view.getView(R.id.play_image_view);
				animView.clearAnimation();
				view.getView(R.id.play_view_layout).setVisibility(View.GONE);
				view.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				view.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
				animView = view.getView(R.id.loading_image_view);
				animView.startAnimation(getAlphaRotation(2000));
				// The percent icon and text stay hidden until the next BUFFERING_STREAM_PERCENT
				// broadcast shows them.
				view.getView(R.id.buffering_image_button).setVisibility(View.GONE);
				view.getView(R.id.buffering_text_view).setVisibility(View.GONE);
			} else if (PAUSE_RADIO.equals(action)) {
				View loadingAnimationView = view.getView(R.id.play_image_view);
				loadingAnimationView.clearAnimation();
				view.getView(R.id.play_view_layout).setVisibility(View.GONE);
				view.getView(R.id.loading_image_view).clearAnimation();
				view.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				view.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * PLAY and RESUME stop the spinner and show pause. BUFFERING hides both icons and spins. PAUSE
	 * and STOP show play and, when extras are present, set the track controls from
	 * EXTRA_EPISODE_HIDE_TRACK.
	 */
	private synchronized void updateEpisodeUi(final String action, final Bundle extras) {
		for (ViewContainer view : episodeViewContainers.values()) {
			if (PLAY_EPISODE.equals(action) || RESUME_EPISODE.equals(action)) {
				stopAnimation(view, R.id.episode_loading_image_view);
				view.setVisibility(R.id.episode_play_image_view, View.GONE);
				view.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
			} else if (BUFFERING_EPISODE.equals(action)) {
				view.setVisibility(R.id.episode_play_image_view, View.GONE);
				view.setVisibility(R.id.episode_pause_image_view, View.GONE);
				startAnimation(view, R.id.episode_loading_image_view);
			} else if (PAUSE_EPISODE.equals(action) || STOP_EPISODE.equals(action)) {
				stopAnimation(view, R.id.episode_loading_image_view);
				view.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
				view.setVisibility(R.id.episode_pause_image_view, View.GONE);
				if (extras != null) {
					if (extras.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false)) {
						episodeChangePlayerTrackState(false);
					} else {
						episodeChangePlayerTrackState(true);
					}
				}
			}
		}
	}

	private synchronized void updateVolumeSeekbar(final int volume, final int maxVolume) {
		// Float division, truncated by the int cast. Example: volume 7 of 15 gives 46.66, shown as
		// "46%".
		final float res = ((float) volume / maxVolume) * 100;
		final String text = ((int) res) + "%";
		for (ViewContainer view : radioViewContainers.values()) {
			SeekBar seekBar = (SeekBar) view.getView(R.id.volume_bar_player_seekbar);
			TextView textView = (TextView) view.getView(R.id.bottom_volume_menu_text_view);
			if (seekBar != null) {
				seekBar.setProgress(volume);
			}
			if (textView != null) {
				textView.setText(text);
			}
		}
	}

	/**
	 * Clamps to 0..100, so for example 135 is shown as "100%" and -5 as "0%". The percent text and
	 * icon are made visible on every radio view.
	 */
	private synchronized void updateStreamProgress(int percent) {
		if (0 > percent) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}

		final String percentValue = String.valueOf(percent) + "%";
		for (ViewContainer viewContainer : radioViewContainers.values()) {
			TextView text = (TextView) viewContainer.getView(R.id.buffering_text_view);
			text.setText(percentValue);
			text.setVisibility(View.VISIBLE);
			viewContainer.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Converts the percent into the bar's own units, with the long product avoiding int overflow
	 * on long durations. Example: maximum 600000 and 40 percent give 240000.
	 */
	private synchronized void updateProgressBuffer(int progress) {
		for (ViewContainer container : episodeViewContainers.values()) {
			final SeekBar seekBar = (SeekBar) container.getView(R.id.episode_seekbar);
			seekBar.setSecondaryProgress((int) ((long) seekBar.getMax() * progress / 100));
		}
	}

	/**
	 * Despite the parameter name, this is the new maximum, meaning the duration in milliseconds.
	 */
	private synchronized void updateProgressMaxPosition(int progress) {
		for (ViewContainer container : episodeViewContainers.values()) {
			((SeekBar) container.getView(R.id.episode_seekbar)).setMax(progress);
		}
	}

	/**
	 * The left label shows elapsed time and the right label shows remaining time, both as
	 * minutes:seconds. Example: position 125500 and duration 600000 give "2:05" and "7:54".
	 */
	private synchronized void updateProgressTime(int position, int fullDuration) {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			viewContainer.setText(R.id.episode_start_time_textview,
					String.format("%d:%02d", position / 1000 / 60, (position / 1000) % 60));
			viewContainer.setText(R.id.episode_end_time_textview,
					String.format("%d:%02d", (fullDuration - position) / 1000 / 60, ((fullDuration - position) / 1000) % 60));
		}
	}

	private synchronized void updateProgressPosition(int position) {
		for (ViewContainer container : episodeViewContainers.values()) {
			((SeekBar) container.getView(R.id.episode_seekbar)).setProgress(position);
		}
	}

	/**
	 * Zeroes the progress before the maximum. The labels read "00:00" here, while
	 * updateProgressTime writes single-digit minutes such as "0:00".
	 */
	private synchronized void resetEpisodeProgress() {
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			viewContainer.setText(R.id.episode_start_time_textview, "00:00");
			viewContainer.setText(R.id.episode_end_time_textview, "00:00");
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
		}
	}

	/**
	 * Starts the spinner only when none is running, so repeated BUFFERING updates do not restart
	 * it. The alpha of 150 is out of 255.
	 */
	private void startAnimation(ViewContainer viewContiner, int viewID) {
		viewContiner.setVisibility(viewID, View.VISIBLE);
		View bufferingView = viewContiner.getView(viewID);
		if (bufferingView != null && bufferingView.getAnimation() == null) {
			((ImageView) bufferingView).setAlpha(150);
			bufferingView.startAnimation(getAlphaRotation(2000));
		}

	}

	/**
	 * Hides the view and clears its animation if one is running.
	 */
	private void stopAnimation(ViewContainer viewContiner, int viewID) {
		viewContiner.setVisibility(viewID, View.GONE);
		View bufferingView = viewContiner.getView(viewID);
		if (bufferingView != null && bufferingView.getAnimation() != null) {
			bufferingView.clearAnimation();
		}
	}

	/**
	 * One full turn about the view's centre per duration, repeated until the animation is cleared.
	 */
	private Animation getAlphaRotation(int duration) {
		Animation rotationAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotationAnim.setDuration(duration);
		rotationAnim.setRepeatCount(Animation.INFINITE);
		return rotationAnim;
	}

	/**
	 * Animate image appearance.
	 * 
	 * @param view
	 *            - View
	 */
	private void setAnimationsForView(final View view) {
		// Starts with a fade-out, then alternates 2000 ms fades forever, because each end listener
		// starts the other animation.
		final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
		final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);

		animationIn.setDuration(2000);
		animationOut.setDuration(2000);

		animationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.startAnimation(animationOut);
			}
		});
		animationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.startAnimation(animationIn);
			}
		});
		view.startAnimation(animationOut);
	}

	/**
	 * Passes the listener and handler on to the service controller.
	 */
	public void isReadyAsync(Runnable readyListener, Handler handler) {
		audioServiceController.isReadyAsync(readyListener, handler);
	}

	// ############################## Error popups

	private void showErrorMessage(final String message) {
		// Posts one dialog per radio view on that view's thread. The flag is set once for the
		// round and is cleared when any of the dialogs is cancelled.
		synchronized (messageBoxLocker) {
			if (!isMessageShowing) {
				isMessageShowing = true;

				for (ViewContainer viewContainer : radioViewContainers.values()) {
					final View v = viewContainer.getView(R.id.player_button_frame_layout);

					if (v != null) {
						v.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
								builder.setMessage(message);
								builder.setCancelable(true);
								// OK cancels the dialog so the cancel listener clears the flag;
								// back and outside taps cancel it too, because it is cancelable.
								builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										synchronized (messageBoxLocker) {
											isMessageShowing = false;
										}
									}
								});
								AlertDialog alert = builder.create();
								alert.setCanceledOnTouchOutside(true);
								alert.show();
							}
						});
					}
				}
			}
		}
	}

	// ############################## Closable

	private boolean isClosed;

	/**
	 * False after initialize and true after dispose.
	 */
	@Override
	public boolean isClosed() {
		return isClosed;
	}

	public AudioServiceController getController() {
		return audioServiceController;
	}

	@Override
	public int getName() {
		return 2;
	}
}
