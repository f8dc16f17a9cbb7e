/*
 * Base for screens that slide in and out sideways. Subclasses build open and close animation
 * chains for a view, and get a main-looper HandlerWrapper, the default shared preferences and the
 * injected location and audio UI helpers. The closed flag becomes true in onDestroy, before the
 * wrapper is disposed, so isClosed reports the screen as closed from that point on.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * A screen that slides in from the right when it opens and out to the right when it closes.
 */
public class AnimatedOpenActivity extends RoboActivity implements ClosableEntity {
    /**
     * Length of each slide in milliseconds.
     */
    private static final int SLIDE_DURATION = 300;

    protected HandlerWrapper handlerWrapper;
    protected SharedPreferences preferences;
    @Inject
    protected LocationProvider locationProvider;
    @Inject
    protected AudioUiController audioUiController;
    private boolean closed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper; this screen is passed both as the context and as the
        // ClosableEntity.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onDestroy() {
        closed = true;
        handlerWrapper.dispoce();
        super.onDestroy();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter listener) {
        // Slides from one full parent width to the right (x 1) to the view's own place (x 0).
        return new AnimationsChain(listener).add(view, slide(1, 0));
    }

    protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter listener) {
        // The reverse of the open slide: from x 0 to a full parent width to the right.
        return new AnimationsChain(listener).add(view, slide(0, 1));
    }

    private Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(SLIDE_DURATION);
        // Keeps the view where the slide ended, so after closing it stays off screen instead of
        // jumping back.
        animation.setFillAfter(true);
        return animation;
    }
}
