package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Stand-in for the Cocos engine's activity. There is no engine or renderer here: onCreate makes
 * the activity current for GlobalObject and shows an empty surface view where the game would draw.
 */
public class CocosActivity extends Activity {
    private static final String TAG = "CocosActivity";
    private SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "engine onCreate");
        GlobalObject.activity = this;
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "engine onDestroy");
        if (GlobalObject.activity == this) {
            GlobalObject.activity = null;
        }
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }
}
