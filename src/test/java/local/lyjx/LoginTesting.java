package local.lyjx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.lanmera.cqgame.AppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Shared steps of the login window's tests: the game's side and a player's. */
final class LoginTesting {
    private LoginTesting() {
    }

    static ActivityController<AppActivity> launch() {
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Does the script's part, as the game does, and returns the window that opened. */
    static LoginPanel open(int requestId) {
        assertTrue(CocosLoginBridge.open(requestId));
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginPanel) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The request's results that reached the script on the game thread, decoded from their literals. */
    static List<String> results(int requestId) {
        List<String> results = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            String prefix = "evalString on GameThread: ";
            if (item.msg.startsWith(prefix)) {
                String result = item.msg.substring(item.msg.indexOf("receive(\"") + 9, item.msg.lastIndexOf("\");"))
                        .replace("\\u0022", "\"");
                if (result.matches(".*\"requestId\":" + requestId + "[,}].*")) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    static View described(Dialog dialog, String description) {
        return find(dialog, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    static View showing(Dialog dialog, String text) {
        return find(dialog, text, View.FIND_VIEWS_WITH_TEXT);
    }

    private static View find(Dialog dialog, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, flags);
        return found.isEmpty() ? null : found.get(0);
    }
}
