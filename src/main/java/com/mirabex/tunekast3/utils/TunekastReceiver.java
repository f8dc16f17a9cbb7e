/*
 * Lets a BroadcastReceiver subclass register itself on a context with the flag that the Android
 * version requires, and unregister itself later. Each registration must be matched by one
 * unregister call on the same context.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A receiver that registers and unregisters itself on a context.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    /** Registered as receivers were before Android 13 asked for a flag: open to other apps too. */
    public void registerReceiver(Context context, IntentFilter filter) {
        // RECEIVER_EXPORTED exists only from API 33, so older versions use the two-argument call,
        // which takes no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregisterReceiver(Context context) {
        // The platform throws IllegalArgumentException if this receiver is not currently
        // registered on that context.
        context.unregisterReceiver(this);
    }
}
