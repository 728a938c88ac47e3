package com.dun.clinkapi;

import android.util.Log;

/**
 * Stand-in for the network-security SDK's Api. There is no security service here: start accepts
 * the configuration that the native initial built (0) or refuses an empty one (-1), and stop ends
 * what start began; both are logged.
 */
public class Api {
    private static final String TAG = "ClinkApi";
    private boolean running;

    public int start(String config) {
        if (config == null || config.isEmpty()) {
            Log.w(TAG, "start refused: no configuration");
            return -1;
        }
        running = true;
        Log.i(TAG, "start " + config);
        return 0;
    }

    public void stop() {
        Log.i(TAG, running ? "stop" : "stop: not started");
        running = false;
    }
}
