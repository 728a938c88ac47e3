/*
 * Runs full sign-ins from the panel against AppLoginServer, started with the single account
 * demo:secret:1001 before each test. A test types into the panel's fields, taps submit or uses the
 * keyboard's Done action, and waits on the main looper. It then reads the JSON results that the
 * bridge sent to the script on the game thread, filtered by request id. The tests cover a grant, a
 * refusal that leaves the panel usable, input checks that make no request, an unreachable server,
 * and cancellation.
 */
package local.lyjx;

import static local.lyjx.LoginTesting.described;
import static local.lyjx.LoginTesting.launch;
import static local.lyjx.LoginTesting.open;
import static local.lyjx.LoginTesting.results;
import static local.lyjx.LoginTesting.showing;
import static local.lyjx.LoginTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;

import com.lanmera.cqgame.AppActivity;

import gamebox.AppLoginServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Started fresh for each test and stopped afterwards, so no accounts carry over between tests.
     */
    private AppLoginServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLoginServer.start("demo:secret:1001");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sets both fields before the click, because submit reads them at the moment it is tapped.
     */
    private static void signIn(LoginPanel panel, String name, String password) {
        panel.identifier.setText(name);
        panel.password.setText(password);
        panel.submit.performClick();
    }

    @Test
    public void acceptedSignInReachesTheScriptAndIsSaved() throws Exception {
        Activity activity = launch().get();
        LoginPanel panel = open(21);
        // The surrounding spaces are trimmed, so the saved and shown name is plain demo.
        signIn(panel, " demo ", "secret");
        waitFor(() -> !panel.isShowing() && !results(21).isEmpty());
        JSONObject result = new JSONObject(results(21).get(0));
        assertEquals("accepted", result.getString("status"));
        assertEquals(21, result.getInt("requestId"));
        assertEquals("1001", result.getString("accountId"));
        // The server's authorize code is passed on unchanged, 32 characters long.
        assertEquals(32, result.getString("authorizeCode").length());
        assertArrayEquals(new String[]{"demo", "secret"}, SavedLogin.load(activity));
        assertEquals("demo", open(22).identifier.getText().toString());
    }

    @Test
    public void refusalIsShownAndThePanelStaysUsable() throws Exception {
        launch();
        LoginPanel panel = open(23);
        signIn(panel, "demo", "wrong");
        // Submit stays disabled while the request is running, and becomes enabled again when the
        // refusal comes back.
        assertFalse(panel.submit.isEnabled());
        waitFor(() -> panel.submit.isEnabled());
        assertNotNull(showing(panel, "账号或密码不正确。"));
        // After a refusal the password field is cleared, but the name is kept.
        assertEquals("", panel.password.getText().toString());
        assertTrue(results(23).isEmpty());

        panel.password.setText("secret");
        // The keyboard's Done action submits just as the button does.
        panel.password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> !panel.isShowing() && !results(23).isEmpty());
        assertEquals("accepted", new JSONObject(results(23).get(0)).getString("status"));
    }

    @Test
    public void inputIsCheckedBeforeAnyRequest() {
        launch();
        LoginPanel panel = open(24);
        // A blank name or a password over 64 characters is rejected locally, so no request starts
        // and submit stays enabled.
        signIn(panel, "  ", "secret");
        assertNotNull(showing(panel, "请输入账号和密码。"));
        signIn(panel, "demo", "x".repeat(65));
        assertNotNull(showing(panel, "账号和密码都不能超过 64 个字符。"));
        assertTrue(panel.submit.isEnabled());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // Stopped before launch, so the request finds nothing listening on the port.
        server.stop();
        launch();
        LoginPanel panel = open(25);
        signIn(panel, "demo", "secret");
        waitFor(() -> panel.submit.isEnabled());
        assertNotNull(showing(panel, "无法连接登录服务器，请检查网络后重试。"));
    }

    @Test
    public void exitAndDestroyEachCancelOnce() throws Exception {
        ActivityController<AppActivity> controller = launch();
        LoginPanel panel = open(26);
        // The exit control closes the panel and sends a cancelled result for request 26.
        described(panel, "退出").performClick();
        assertFalse(panel.isShowing());
        LoginPanel second = open(27);
        // Destroying the activity closes the second panel and cancels request 27.
        controller.pause().stop().destroy();
        assertFalse(second.isShowing());
        waitFor(() -> !results(27).isEmpty());
        // Gives the game thread time to deliver any extra results, so a duplicate cancellation
        // would show up in the checks below.
        Thread.sleep(200);
        assertEquals(Arrays.asList("{\"status\":\"cancelled\",\"requestId\":26}"), results(26));
        assertEquals(Arrays.asList("{\"status\":\"cancelled\",\"requestId\":27}"), results(27));
    }
}
