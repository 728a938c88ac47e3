/*
 * Runs the Cocos game activity and forwards each Android lifecycle and system callback to two SDK
 * singletons, the channel wrapper first and then the Cocos service wrapper. onCreate starts the
 * native helper before the proxy method runs super.onCreate, registers the game event listener,
 * initializes both wrappers and makes the render surface translucent. Some callbacks call super
 * first and others call it after the SDKs. SDK teardown in onDestroy happens only when this
 * activity is the root of its task.
 */
package com.lanmera.cqgame;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;
import com.soltavex.helper.ClinkApiHelper;
import com.lanmera.cqgame.interfaces.ChannelSDKWrapper;
import com.lanmera.cqgame.interfaces.GameEvents;

public class AppActivity extends CocosActivity {

    private final String APP_SDK_NAME = "AppSDKActivity";

    /**
     * Called only from onCreate, after ClinkApiHelper.start; getSurfaceView is used only once
     * super.onCreate has run.
     */
    protected void omni_proxy_onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(APP_SDK_NAME, "App onCreate");
        GameEvents.shared().AddGameEventListener();
        ChannelSDKWrapper.shared().init(this, savedInstanceState);
        SDKWrapper.shared().init(this);

        // Placing the surface above the window with an RGBA_8888 format lets the surface's alpha
        // channel show through to what lies behind it.
        getSurfaceView().setZOrderOnTop(true);
        getSurfaceView().getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(APP_SDK_NAME, "App onResume");
        ChannelSDKWrapper.shared().onResume();
        SDKWrapper.shared().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(APP_SDK_NAME, "App onPause");
        ChannelSDKWrapper.shared().onPause();
        SDKWrapper.shared().onPause();
    }

    protected void omni_proxy_onDestroy() {
        super.onDestroy();

        // When another activity is the task root, only super.onDestroy runs and neither SDK is
        // torn down.
        if (!isTaskRoot()) return;
        Log.i(APP_SDK_NAME, "App onDestroy");
        ChannelSDKWrapper.shared().onDestroy();
        SDKWrapper.shared().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(APP_SDK_NAME, "App onActivityResult");
        ChannelSDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(APP_SDK_NAME, "App onNewIntent");
        ChannelSDKWrapper.shared().onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(APP_SDK_NAME, "App onRestart");
        ChannelSDKWrapper.shared().onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(APP_SDK_NAME, "App onStop");
        ChannelSDKWrapper.shared().onStop();
        SDKWrapper.shared().onStop();
    }

    @Override
    public void onBackPressed() {
        // The SDKs see the back press before super, which may finish the activity.
        Log.i(APP_SDK_NAME, "App onBackPressed");
        ChannelSDKWrapper.shared().onBackPressed();
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(APP_SDK_NAME, "App onConfigurationChanged");
        ChannelSDKWrapper.shared().onConfigurationChanged(newConfig);
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(APP_SDK_NAME, "App onRestoreInstanceState");
        ChannelSDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(APP_SDK_NAME, "App onSaveInstanceState");
        ChannelSDKWrapper.shared().onSaveInstanceState(outState);
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Log.i(APP_SDK_NAME, "App onStart");
        ChannelSDKWrapper.shared().onStart();
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    public void onLowMemory() {
        Log.i(APP_SDK_NAME, "App onLowMemory");
        ChannelSDKWrapper.shared().onLowMemory();
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(APP_SDK_NAME, "App onKeyDown");
        // The channel SDK may consume the key and stop it reaching super; SDKWrapper is never
        // given key events.
        if (ChannelSDKWrapper.shared().onKeyDown(keyCode, event)) return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(APP_SDK_NAME, "App onWindowFocusChanged");
        // Only the channel wrapper receives focus changes and, below, permission results.
        ChannelSDKWrapper.shared().onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(APP_SDK_NAME, "App onRequestPermissionsResult");
        ChannelSDKWrapper.shared().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The native helper starts before any superclass onCreate code.
        ClinkApiHelper.start(this);
        omni_proxy_onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy is called inside the proxy, not here.
        omni_proxy_onDestroy();
    }
}
