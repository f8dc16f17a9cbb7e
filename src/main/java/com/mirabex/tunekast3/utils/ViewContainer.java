/*
 * Wraps one inflated view and caches child lookups by id, so repeated access skips findViewById.
 * It adds shorthands that cast or update a child and a once-only touch-listener setter. Callers
 * must pass ids that exist in the wrapped view: the shorthands use the child without a null check.
 */
package com.mirabex.tunekast3.utils;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps a view and caches the children looked up in it by id.
 */
public class ViewContainer {
    private final View view;
    /**
     * Maps each view id to the child found under the wrapped view.
     */
    private final SparseArray<View> views = new SparseArray<View>();
    /**
     * Holds the ids that have already received a touch listener through
     * firstTimeSetOnTouchListener.
     */
    private final Set<Integer> touchListenersSet = new HashSet<Integer>();

    public ViewContainer(View view) {
        this.view = view;
    }

    /** Synchronized: a view may be looked up from another thread while the main thread fills the cache. */
    public synchronized View getView(int id) {
        View child = views.get(id);
        // A null result is stored too, but it reads back as null, so a missing id is searched for
        // again on every call.
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return child;
    }

    public ImageView getImageView(int id) {
        // Throws ClassCastException if the id names a view that is not an ImageView.
        return (ImageView) getView(id);
    }

    public void setVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
    }

    public void setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    /** Sets the listener only the first time this container is asked for that view. */
    public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
        // Set.add returns false for an id already present, so later calls never replace the first
        // listener.
        if (touchListenersSet.add(id)) {
            getView(id).setOnTouchListener(listener);
        }
    }
}
