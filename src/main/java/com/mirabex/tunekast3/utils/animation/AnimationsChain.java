/*
 * Collects view and animation pairs in order, then plays them one at a time. Each animation's end
 * callback starts the next one, and only the final animation reports to the caller's listener. The
 * chain needs at least one pair: started empty, it reaches animations.get(0) and throws.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs animations one after another, each on its own view; the listener hears the last one.
 */
public class AnimationsChain {
    private final List<View> views = new ArrayList<View>();
    private final List<Animation> animations = new ArrayList<Animation>();
    private final AnimationEndAdapter listener;

    public AnimationsChain(AnimationEndAdapter listener) {
        this.listener = listener;
    }

    /**
     * Pairs are kept by matching index in the two lists, and the method returns this so that calls
     * can be chained.
     */
    public AnimationsChain add(View view, Animation animation) {
        views.add(view);
        animations.add(animation);
        return this;
    }

    public void startAnimation() {
        start(0);
    }

    private void start(final int index) {
        // With three pairs, the listeners at indexes 0 and 1 start the next pair when they end,
        // and index 2 gets the caller's listener.
        final boolean last = index == animations.size() - 1;
        // Replaces whatever listener the animation already had each time the chain starts it.
        animations.get(index).setAnimationListener(last ? listener : new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                start(index + 1);
            }
        });
        views.get(index).startAnimation(animations.get(index));
    }
}
