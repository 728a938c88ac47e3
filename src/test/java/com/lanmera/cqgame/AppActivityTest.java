package com.lanmera.cqgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.cocos.lib.GlobalObject;
import com.soltavex.helper.ClinkApiHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Rebuilds each captured log entry as "tag: msg" so expected lines can be compared as plain
     * strings.
     */
    private static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) lines.add(item.tag + ": " + item.msg);
        return lines;
    }

    /** Each line is in the log, after the one before it. */
    private static void assertInOrder(String... lines) {
        List<String> log = log();
        int last = -1;
        for (String line : lines) {
            // Searches only after the last match, so the same line cannot satisfy two expectations
            // and the order is enforced.
            int at = log.subList(last + 1, log.size()).indexOf(line);
            assertTrue(line + " after line " + last + " in " + log, at >= 0);
            // at is relative to the sublist. For the log [a, b, c] and the lines b then c, b gives
            // at=1 and last=1, then c is found at 0 in [c] and last becomes 2.
            last += at + 1;
        }
    }

    @Test
    public void startsClinkBeforeTheEngineThenTheSdks() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        // The Clink start and its return code come before the engine's onCreate, and the
        // game-event listener comes before either SDK wrapper is initialised.
        assertInOrder("ClinkApi: start clientId=75690;appId=16280;serviceId=81284",
                "ClinkApiHelper: sdk ret = 0",
                "CocosActivity: engine onCreate",
                "GameEvents: AddGameEventListener",
                "ChannelSDKWrapper: init AppActivity",
                "SDKWrapper: init AppActivity");
        assertEquals(activity, GlobalObject.getActivity());
    }

    @Test
    public void forwardsLifecycleToTheChannelThenTheSdk() {
        ActivityController<AppActivity> controller =
                Robolectric.buildActivity(AppActivity.class).setup();
        // Runs a full pause, stop, restart cycle, so every lifecycle callback is logged once after
        // setup's start and resume.
        controller.pause().stop().restart().start().resume();
        AppActivity activity = controller.get();
        // KEYCODE_VOLUME_UP is 24, which is the number expected in the channel wrapper's log line.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onWindowFocusChanged(true);
        activity.onRequestPermissionsResult(9, new String[0], new int[0]);
        controller.destroy();
        assertInOrder("ChannelSDKWrapper: onStart", "SDKWrapper: onStart",
                "ChannelSDKWrapper: onResume", "SDKWrapper: onResume",
                "ChannelSDKWrapper: onPause", "SDKWrapper: onPause",
                "ChannelSDKWrapper: onStop", "SDKWrapper: onStop",
                "ChannelSDKWrapper: onRestart", "SDKWrapper: onRestart",
                "ChannelSDKWrapper: onKeyDown 24", "ChannelSDKWrapper: onWindowFocusChanged true",
                "ChannelSDKWrapper: onRequestPermissionsResult 9",
                "CocosActivity: engine onDestroy",
                "ChannelSDKWrapper: onDestroy", "SDKWrapper: onDestroy");
        // matches needs the whole line, so only lines that begin with "SDKWrapper" can fail here,
        // and "ChannelSDKWrapper" lines are not caught. Key, focus and permission events must
        // reach only the channel wrapper.
        for (String line : log()) {
            assertFalse(line, line.matches("SDKWrapper: on(KeyDown|WindowFocus|RequestPermissions).*"));
        }
    }

    @Test
    public void onlyTheTaskRootTearsTheSdksDown() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // When the activity is not the task root, destroy should end only the engine part.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.pause().stop().destroy();
        assertTrue(log().contains("CocosActivity: engine onDestroy"));
        assertFalse(log().contains("AppSDKActivity: App onDestroy"));
        assertFalse(log().contains("ChannelSDKWrapper: onDestroy"));
        assertFalse(log().contains("SDKWrapper: onDestroy"));
    }

    @Test
    public void stopReachesTheApi() {
        // create alone is enough to start the Clink helper, which stop then shuts down.
        Robolectric.buildActivity(AppActivity.class).create();
        ClinkApiHelper.stop();
        assertInOrder("ClinkApiHelper: sdk ret = 0", "ClinkApi: stop");
    }
}
