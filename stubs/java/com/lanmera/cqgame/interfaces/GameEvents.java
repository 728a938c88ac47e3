package com.lanmera.cqgame.interfaces;

import android.util.Log;

/**
 * Stand-in for the channel SDK's game event hub. No channel SDK is linked here: adding the
 * listener is logged and nothing else is sent.
 */
public final class GameEvents {
    private static final String TAG = "GameEvents";
    private static final GameEvents SHARED = new GameEvents();

    private GameEvents() {
    }

    public static GameEvents shared() {
        return SHARED;
    }

    public void AddGameEventListener() {
        Log.i(TAG, "AddGameEventListener");
    }
}
