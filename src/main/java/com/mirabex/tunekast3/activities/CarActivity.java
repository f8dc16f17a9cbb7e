/*
 * A full-screen car mode with an exit button, a status label and a background that takes gestures:
 * a single tap plays or pauses radio, a horizontal drag changes volume, and a double tap starts
 * weather audio. setupAudioStatusBar sets the label once from the controller's current UI state.
 * After that, audioServiceReceiver keeps it current by mapping the controller's broadcast actions
 * to connecting, playing or stopped. The activity opens and closes through slide animation chains,
 * and the closing chain ends by asking the parent activity to pop this one. onPause broadcasts a
 * car-mode-closed action when the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {
    /**
     * This is the width used to size the exit button and the divisor for drag distance in
     * onScroll. setupSizes sets it first from the intent's width and again from the measured
     * layout width when the open animation ends.
     */
    private float screenWidth;
    private GestureDetector detector;
    /**
     * Set once and never reset, so repeated exit taps or close requests start the close animation
     * only once.
     */
    private boolean closePressed;
    private RelativeLayout rootLayout;

    @InjectView(R.id.car_mode_status_label)
    private TextView playStatusLabel;
    @InjectView(R.id.car_mode_exit)
    private View exitButton;
    @InjectView(R.id.car_mode_background)
    private View backgroundImage;
    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private AudioServiceController controller;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private StorageDAO storageDAO;
    /**
     * Handles the ten actions listed in getIntentFilter. All of them except BUFFERING_RADIO are
     * compared ignoring case. RESUME_EPISODE shows connecting rather than playing.
     * RECONNECTED_STREAM shows a toast and leaves the label as it was.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String intentAction = intent.getAction();

            if (AudioUiController.BUFFERING_RADIO.equals(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if (AudioUiController.PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if (AudioUiController.RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
            }
        }
    };

    /**
     * This list and the receiver's branches must match. An action added here without a branch is
     * ignored, and a branch without an action here never runs.
     */
    private IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
        intentFilter.addAction(AudioUiController.PLAY_EPISODE);
        intentFilter.addAction(AudioUiController.PLAY_RADIO);
        intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
        intentFilter.addAction(AudioUiController.PAUSE_RADIO);
        intentFilter.addAction(AudioUiController.RESUME_EPISODE);
        intentFilter.addAction(AudioUiController.STOP_EPISODE);
        intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
        return intentFilter;
    }

    /**
     * The text change is posted through handlerWrapper rather than applied directly, so the label
     * changes when the posted Runnable runs, not at the call.
     */
    private void changeStatus(final int stringId) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                playStatusLabel.setText(stringId);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_activity);
        // The "ScreenWidth" extra falls back to the display width in pixels. It is used for a
        // first sizing before the layout has been measured.
        int intentWidth = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        detector = new GestureDetector(new CustomGestureDetector());
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the background is fed to the detector, which calls the
                // CustomGestureDetector callbacks below.
                detector.onTouchEvent(event);
                return false;
            }
        });
        // Posting the start delays the open animation until after onCreate returns. Its end
        // handler then resizes everything with the measured width.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                getShareOpenAnimationChain().startAnimation();
            }
        });
        setupAudioStatusBar();
        setupSizes(intentWidth);
    }

    /**
     * The label starts as stopped when the media service is unavailable. An empty UI state shows
     * connecting, buffering states show connecting, play states show playing, and every other
     * state shows stopped, including RESUME_EPISODE and RECONNECTED_STREAM. The receiver is
     * registered after this in both branches, so later broadcasts still update the label.
     */
    private void setupAudioStatusBar() {
        if (!controller.getRawIsMediaServiceAvalable()) {
            changeStatus(R.string.car_mode_status_stopped);
        } else {
            String controllerUiState = controller.getCurrentUiState();
            if (TextUtils.isEmpty(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_RADIO.equals(controllerUiState)
                    || AudioUiController.BUFFERING_EPISODE.equals(controllerUiState)
                    || AudioUiController.BUFFERING_EPISODE_PERCENT.equals(controllerUiState)
                    ) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.PLAY_RADIO.equals(controllerUiState)
                    || AudioUiController.PLAY_EPISODE.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if (AudioUiController.PAUSE_RADIO.equals(controllerUiState)
                    || AudioUiController.RESUME_EPISODE.equals(controllerUiState)
                    || AudioUiController.PAUSE_EPISODE.equals(controllerUiState)
                    || AudioUiController.STOP_EPISODE.equals(controllerUiState)
                    || AudioUiController.RECONNECTED_STREAM.equals(controllerUiState)
                    ) {
                changeStatus(R.string.car_mode_status_stopped);
            } else {
                changeStatus(R.string.car_mode_status_stopped);
            }
        }

        audioServiceReceiver.registerReceiver(this, getIntentFilter());
    }

    /**
     * The root layout is looked up once and cached. onDestroy clears the cache.
     */
    private RelativeLayout getLayout() {
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
        }
        return rootLayout;
    }

    private AnimationsChain getShareOpenAnimationChain() {
        return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The layout is made visible only after the slide-in ends. Its measured width then
                // replaces the width given by the intent.
                getLayout().setVisibility(View.VISIBLE);
                setupSizes(getLayout().getMeasuredWidth());
            }
        });
    }

    /**
     * The exit button keeps its design ratio to the screen. For example, with a default width of
     * 480, an exit button of 96 by 48 and a width of 1080, d is 0.2 and aspect is 0.5, so the
     * button becomes 216 by 108. Fractions are cut off by the int casts.
     */
    private void setupSizes(float width) {
        float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
        screenWidth = width;
        float exitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
        float exitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);
        float aspect = exitHeight / exitWidth;
        float d = exitWidth / defaultWidth;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
        float w = d * width;
        float h = w * aspect;
        params.width = (int) w;
        params.height = (int) h;
        exitButton.setLayoutParams(params);

        uiCalculations.setup(R.id.car_mode_background_play, this);
        uiCalculations.setup(R.id.car_mode_background_volume, this);
        uiCalculations.setup(R.id.car_mode_background_weather, this);
    }

    @Override
    protected void onPause() {
        // The broadcast is sent only when the activity is really finishing, not on every pause,
        // such as when it just goes to the background.
        if (isFinishing()) {
            final Intent intent = new Intent();
            intent.setAction("com.mirabex.KNTHAM.actionCarModeClosed");
            intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
            getApplicationContext().sendBroadcast(intent);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private AnimationsChain getShareCloseAnimationChain() {
        return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((BaseExtendedActivity) getParent()).popActivity();
            }
        });
    }

    @Override
    public void closeActivity() {
        if (!closePressed) {
            closePressed = true;
            getShareCloseAnimationChain().startAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        rootLayout = null;
        // Unregisters the receiver that setupAudioStatusBar registered during onCreate.
        audioServiceReceiver.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * The positive button carries the "don't allow" text and the negative button the "ok" text.
     * Positive stores false and runs onDialogNo, negative stores true and runs onDialogYes, and
     * cancelling counts as refusing. Either Runnable may be null. onDoubleTap reads the
     * "gps_enabled" value stored here.
     */
    public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.use_your_current_location_message).setPositiveButton(
                R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        preferences.edit().putBoolean("gps_enabled", false).commit();
                        if (onDialogNo != null) {
                            onDialogNo.run();
                        }
                    }
                }).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                preferences.edit().putBoolean("gps_enabled", true).commit();
                if (onDialogYes != null) {
                    onDialogYes.run();
                }
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                preferences.edit().putBoolean("gps_enabled", false).commit();
                if (onDialogNo != null) {
                    onDialogNo.run();
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The back key cannot close this dialog. If launchGPSOptions returns false, a message box
     * explains that the settings could not be opened. The cancel button calls cancel, which goes
     * through the cancel listener to dismiss.
     */
    public void showGPSSettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_disabled_all_providers).setCancelable(false).setPositiveButton(
                R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (!locationProvider.launchGPSOptions()) {
                            DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
                        }
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

        /**
         * Holds the fractional volume step carried from one scroll event to the next. The (int)
         * cast truncates toward zero, so a leftward drag keeps a negative remainder.
         */
        private float volumeRemainder;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous X minus the current X, so it is negated and a drag to the
            // right raises the volume. The change is the drag's share of screenWidth times the
            // maximum volume. With a width of 1000, a 50 px drag right and a maximum of 15, this
            // gives 0.75: the whole steps are applied and the fraction is carried to the next move.
            final float val = -(distanceX / screenWidth);
            final float change = controller.getMaxVolume() * val + volumeRemainder;
            // Continuing the example above, a second 50 px drag to the right gives 0.75 + 0.75 =
            // 1.5, which raises the volume by 1 and leaves 0.5 for the next move.
            volumeRemainder = change - (int) change;
            final int newVolume = controller.getVolume() + (int) change;
            LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
            controller.setVolume(newVolume);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * Because the listener also handles double taps, the detector calls this only after ruling
         * out a second tap. A double tap therefore starts weather audio without also toggling the
         * radio.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (controller.isRadioPlaying()) {
                controller.pauseRadio();
                LogFactory.get().i(CarActivity.class, "Pause");
            } else {
                controller.playRadio();
                LogFactory.get().i(CarActivity.class, "Play");
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Three checks run in order before weather audio starts: the stored "gps_enabled"
         * permission, an enabled location provider, and a non-null latest location. Each failed
         * check shows its own message box. If weather audio is already playing, a double tap does
         * nothing.
         */
        public boolean onDoubleTap(MotionEvent e) {
            if (preferences.getBoolean("gps_enabled", false)) {
                if (locationProvider.isAnyLocationProviderEnabled()) {
                    LocationPair location = locationProvider.getLastestLocationPair();
                    if (location != null) {
                        AudioServiceController audioController = audioUiController.getController();

                        if (!audioController.isWeatherAudioPlay()) {
                            audioController.startWeatherAudio(new WeatherAudioListener() {
                                // Holds whatever the controller passes to
                                // setStoredAudioServiceState. onAudioStopped gives it back to
                                // restoreCurrent so the previous playback resumes.
                                private Object audioServiceStoreData;

                                @Override
                                public void setStoredAudioServiceState(Object data) {
                                    this.audioServiceStoreData = data;
                                }

                                @Override
                                public void onFailReceiveWeather() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));
                                }

                                @Override
                                public void onFailReceiveLocation() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                                }

                                @Override
                                public void onAudioStopped() {
                                    audioController.restoreCurrent(audioServiceStoreData);
                                }

                                @Override
                                public void onErrorFromService(String error) {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
                                }
                            });
                        }
                    } else {
                        DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                    }
                } else {
                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
                }
            } else {
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
            }

            return false;
        }
    }


}
