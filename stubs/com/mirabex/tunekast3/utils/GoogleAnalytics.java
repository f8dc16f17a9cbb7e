package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the analytics service, which is not rebuilt: logs the event it would report.
 */
public class GoogleAnalytics {

    public static void sendEvent(Context context, String event) {
        LogFactory.get().i(GoogleAnalytics.class, "event: " + event);
    }
}
