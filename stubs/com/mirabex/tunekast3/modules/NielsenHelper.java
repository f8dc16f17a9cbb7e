package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the audience-measurement service, which is not rebuilt: logs the play and stop it
 * would report.
 */
public class NielsenHelper {

    public void play() {
        LogFactory.get().i(NielsenHelper.class, "play");
    }

    public void stop() {
        LogFactory.get().i(NielsenHelper.class, "stop");
    }
}
