package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.lanmera.cqgame.AppActivity;

import gamebox.AppLoginServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import local.lyjx.CocosLoginBridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. Robolectric stands in for Android as the host: the app-login stand-in is started with
 * the accounts given as name:password:accountId, AppActivity is launched, and the game script's
 * part is done by opening the login window with request 1. Given a name and a password after the
 * accounts, they are typed and login is tapped. The log goes to the console and what the screen
 * shows to target/start-open.png and target/start-result.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ArrayList<String> accounts = new ArrayList<>();
        ArrayList<String> typed = new ArrayList<>();
        for (String arg : System.getProperty("start.args", "").trim().split("\\s+")) {
            if (!arg.isEmpty()) (arg.contains(":") ? accounts : typed).add(arg);
        }
        AppLoginServer server = AppLoginServer.start(accounts.toArray(new String[0]));
        try {
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            System.out.println("open(1) = " + CocosLoginBridge.open(1));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog panel = ShadowDialog.getLatestDialog();
            screenshot(activity, "target/start-open.png");
            if (typed.size() == 2) {
                ((TextView) view(panel, "\u8d26\u53f7")).setText(typed.get(0));
                ((TextView) view(panel, "\u5bc6\u7801")).setText(typed.get(1));
                View submit = view(panel, "\u767b\u5f55\u6e38\u620f");
                submit.performClick();
                for (int i = 0; i < 400 && panel.isShowing() && !submit.isEnabled(); i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The accepted result reaches the script on the game thread.
                Thread.sleep(500);
                screenshot(activity, "target/start-result.png");
            }
        } finally {
            server.stop();
        }
    }

    private static View view(Dialog dialog, String description) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Draws the activity, then each shown dialog at its place over the dim behind it. */
    private static void screenshot(Activity activity, String path) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        activity.getWindow().getDecorView().draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            canvas.drawColor(Color.argb(dialog.getWindow().getAttributes().dimAmount, 0f, 0f, 0f));
            View decor = dialog.getWindow().getDecorView();
            int[] at = new int[2];
            decor.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            decor.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + path);
    }
}
