/*
 * Scales views from the design width to the real screen width. It looks up dimens by naming
 * convention, computes the ratio of the screen's pixel width to ui_default_width, and applies it
 * to the width, height and top margin it finds. The Activity and ViewContainer overloads resolve
 * the view and share the third method. ui_default_width must exist: if it is missing,
 * getIdentifier returns 0 and getDimension throws.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.utils.ViewContainer;

/**
 * Sizes views for the screen width. The rule for a key id is its dimens "<id name>_width",
 * "<id name>_height" and "<id name>_top" (its top margin), made for the width ui_default_width; a
 * missing dimen leaves that side as it is.
 */
public class UiCalculations {

    public void setup(int id, Activity activity) {
        setup(id, activity.findViewById(id));
    }

    public void setup(int id, ViewContainer container) {
        setup(id, container.getView(id));
    }

    public void setup(int key, View view) {
        // Activity.findViewById returns null for an id not in its layout, and such views are
        // skipped quietly.
        if (view == null) {
            return;
        }
        Resources res = view.getResources();
        // Gives the bare entry name without package or type, for example "play_button" for
        // R.id.play_button, which then prefixes the dimen names.
        String name = res.getResourceEntryName(key);
        String pkg = res.getResourcePackageName(key);
        // For example, a 720 px wide screen with ui_default_width resolving to 1080 px gives a
        // scale of 0.667, so a 300 px height dimen becomes 200 px.
        float scale = res.getDisplayMetrics().widthPixels / res.getDimension(res.getIdentifier("ui_default_width", "dimen", pkg));
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = res.getIdentifier(name + "_width", "dimen", pkg);
        int height = res.getIdentifier(name + "_height", "dimen", pkg);
        if (width != 0) {
            // The int cast truncates, so 199.9 px becomes 199.
            params.width = (int) (res.getDimension(width) * scale);
        }
        int top = res.getIdentifier(name + "_top", "dimen", pkg);
        if (height != 0) {
            params.height = (int) (res.getDimension(height) * scale);
        }
        // A _top dimen requires the view's parent to give MarginLayoutParams; other parent types
        // fail on the cast.
        if (top != 0) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = (int) (res.getDimension(top) * scale);
        }
        // Setting the params back asks for a new layout, so the changed sizes take effect.
        view.setLayoutParams(params);
    }
}
