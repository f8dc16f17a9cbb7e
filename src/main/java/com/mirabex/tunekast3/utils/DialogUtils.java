/*
 * Shows a message dialog with a single OK button that just dismisses it. The context must be able
 * to host a dialog, such as an activity.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

public class DialogUtils {

    public static void showMessageBox(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok_button, null).show();
    }
}
