/*
 * A no-op Animation.AnimationListener. Subclasses override only the callback they need, as
 * AnimationsChain does for onAnimationEnd.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * An animation listener whose callbacks do nothing unless overridden.
 */
public class AnimationEndAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
