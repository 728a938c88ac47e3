package com.cocos.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos engine's GlobalObject: it holds the activity that CocosActivity made
 * current, and nothing else of the engine.
 */
public final class GlobalObject {
    static Activity activity;

    private GlobalObject() {
    }

    public static Activity getActivity() {
        return activity;
    }
}
