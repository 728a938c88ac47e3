package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos engine's JavaScript bridge. There is no script engine here: evalString
 * logs the script, so a run shows what the game's script would receive.
 */
public final class CocosJavascriptJavaBridge {
    private static final String TAG = "CocosJavascriptJavaBridge";

    private CocosJavascriptJavaBridge() {
    }

    public static void evalString(String script) {
        Log.i(TAG, "evalString on " + Thread.currentThread().getName() + ": " + script);
    }
}
