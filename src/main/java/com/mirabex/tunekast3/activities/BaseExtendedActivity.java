/*
 * Keeps a stack of child activity ids in the LocalActivityManager and shows the decor view of the
 * top one as this group's content.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivityGroup;

/**
 * A group that shows a stack of child screens, the top one on screen.
 */
public class BaseExtendedActivity extends RoboActivityGroup {
    private final List<String> stack = new ArrayList<String>();

    public void pushActivity(Intent intent) {
        // Ids are the stack depth. Two pushes give 0 and 1; after a pop, the next push reuses 1.
        String id = String.valueOf(stack.size());
        stack.add(id);
        setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
    }

    /** Destroys the top screen and resumes the one below it, or finishes when none is left. */
    public void popActivity() {
        // There must be at least one pushed screen.
        getLocalActivityManager().destroyActivity(stack.remove(stack.size() - 1), true);
        if (stack.isEmpty()) {
            finish();
        } else {
            String id = stack.get(stack.size() - 1);
            // The same id and the intent it was started with are passed, so the manager shows that
            // existing screen again.
            setContentView(getLocalActivityManager().startActivity(id, getLocalActivityManager().getActivity(id).getIntent()).getDecorView());
        }
    }
}
