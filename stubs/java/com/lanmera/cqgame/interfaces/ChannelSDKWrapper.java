package com.lanmera.cqgame.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Stand-in for the channel SDK's interface layer. No channel SDK is linked here: each call is
 * logged, so a run shows what reached it and in which order, and no key is consumed.
 */
public final class ChannelSDKWrapper {
    private static final String TAG = "ChannelSDKWrapper";
    private static final ChannelSDKWrapper SHARED = new ChannelSDKWrapper();

    private ChannelSDKWrapper() {
    }

    public static ChannelSDKWrapper shared() {
        return SHARED;
    }

    private static void called(String what) {
        Log.i(TAG, what);
    }

    public void init(Activity activity, Bundle savedInstanceState) {
        called("init " + activity.getClass().getSimpleName());
    }

    public void onResume() {
        called("onResume");
    }

    public void onPause() {
        called("onPause");
    }

    public void onDestroy() {
        called("onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        called("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Intent intent) {
        called("onNewIntent");
    }

    public void onRestart() {
        called("onRestart");
    }

    public void onStop() {
        called("onStop");
    }

    public void onBackPressed() {
        called("onBackPressed");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        called("onConfigurationChanged");
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        called("onRestoreInstanceState");
    }

    public void onSaveInstanceState(Bundle outState) {
        called("onSaveInstanceState");
    }

    public void onStart() {
        called("onStart");
    }

    public void onLowMemory() {
        called("onLowMemory");
    }

    /**
     * Gives false for every key and logs only the key code, never the event's action.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        called("onKeyDown " + keyCode);
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        called("onWindowFocusChanged " + hasFocus);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        called("onRequestPermissionsResult " + requestCode);
    }
}
