/*
 * Every method only logs one line and passes nothing on, whereas Cocos' own wrapper forwards these
 * lifecycle events to the services it loaded.
 */
package com.cocos.service;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Cocos' service SDKWrapper, which hands lifecycle events to the game's services.
 * None is linked here: each call is logged, so a run shows what reached it and in which order.
 */
public final class SDKWrapper {
    private static final String TAG = "SDKWrapper";
    private static final SDKWrapper SHARED = new SDKWrapper();

    private SDKWrapper() {
    }

    public static SDKWrapper shared() {
        return SHARED;
    }

    private static void called(String what) {
        Log.i(TAG, what);
    }

    public void init(Activity activity) {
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
}
