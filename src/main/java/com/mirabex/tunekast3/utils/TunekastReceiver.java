package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers and unregisters itself on a context.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    public void registerReceiver(Context context, IntentFilter filter) {
        context.registerReceiver(this, filter);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }
}
