package com.cocos.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos engine's CocosHelper: runOnGameThread runs the task on a game thread of
 * its own, one task after another, as the engine's thread would.
 */
public final class CocosHelper {
    private static final ExecutorService GAME_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GameThread");
        thread.setDaemon(true);
        return thread;
    });

    private CocosHelper() {
    }

    public static void runOnGameThread(Runnable runnable) {
        GAME_THREAD.execute(runnable);
    }
}
