/*
 * Covers the login panel from the user interface side: opening it over the activity, filling it
 * from saved accounts, and the account picker. It also covers LoginConfig's checks on the bundled
 * JSON config. The panel tests launch AppActivity, seed accounts with SavedLogin.save, and then
 * open the panel through the bridge. The config tests build a one-entry asset archive in a
 * temporary folder and load it through a context whose only assets are that archive.
 */
package local.lyjx;

import static local.lyjx.LoginTesting.described;
import static local.lyjx.LoginTesting.launch;
import static local.lyjx.LoginTesting.open;
import static local.lyjx.LoginTesting.showing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginWindowTest {
    /**
     * Supplies a fresh folder for each test, holding the archive that withConfig builds.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensOverTheActivityWithTheLastSavedAccount() {
        Activity activity = launch().get();
        // Saved second, demo is the newest account, so the panel should show it.
        SavedLogin.save(activity, "old", "pw1");
        SavedLogin.save(activity, "demo", "secret");
        LoginPanel panel = open(11);
        assertTrue(panel.isShowing());
        assertEquals("demo", panel.identifier.getText().toString());
        assertEquals("secret", panel.password.getText().toString());
        assertEquals("本地账号登录", panel.getWindow().getAttributes().getTitle().toString());
    }

    @Test
    public void openAnswersFalseWithNoCurrentActivity() {
        // Once the only activity is destroyed, the bridge has nowhere to show the panel and
        // returns false.
        launch().pause().stop().destroy();
        assertFalse(CocosLoginBridge.open(12));
    }

    @Test
    public void pickerListsChoosesAndClearsSavedAccounts() {
        Activity activity = launch().get();
        LoginPanel panel = open(13);
        // Nothing has been saved yet, so the picker shows its empty-list hint.
        described(panel, "切换账号").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(showing(picker, "登录成功的账号会自动保存在这里"));
        showing(picker, "返回").performClick();
        assertFalse(picker.isShowing());

        // Saving old again moves it back in front with the new password, so the order becomes
        // [old, demo].
        SavedLogin.save(activity, "old", "pw1");
        SavedLogin.save(activity, "demo", "secret");
        SavedLogin.save(activity, "old", "pw2");
        assertArrayEquals(new String[]{"old", "demo"}, SavedLogin.accounts(activity));
        described(panel, "切换账号").performClick();
        picker = ShadowDialog.getLatestDialog();
        // Choosing an entry closes the picker and fills both fields from that saved account.
        showing(picker, "demo").performClick();
        assertFalse(picker.isShowing());
        assertEquals("demo", panel.identifier.getText().toString());
        assertEquals("secret", panel.password.getText().toString());

        described(panel, "切换账号").performClick();
        // This choice empties both fields so a different account can be typed in.
        showing(ShadowDialog.getLatestDialog(), "登录其他账号").performClick();
        assertEquals("", panel.identifier.getText().toString());
        assertEquals("", panel.password.getText().toString());
    }

    /** A context whose assets hold only the given lyjx-login.json. */
    private Context withConfig(String json) throws Exception {
        // A zip file with an assets/ entry stands in for an APK from which the AssetManager can
        // read.
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + LoginConfig.ASSET));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Creates an empty AssetManager through reflection and adds the archive as its only asset
        // path.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is overridden; every other call goes to the application context.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /**
     * Values are joined into the JSON without escaping, so they must not contain quotes.
     */
    private LoginConfig load(String projectKey, String apiBase, String title) throws Exception {
        return LoginConfig.load(withConfig("{\"schema\":\"lyjx-login/1\",\"projectKey\":\"" + projectKey
                + "\",\"apiBase\":\"" + apiBase + "\",\"title\":\"" + title + "\"}"));
    }

    @Test
    public void configChecksIdentityAndApiBase() throws Exception {
        // Repeated trailing slashes on apiBase are collapsed before the app-login path is added.
        assertEquals("https://h.test/x/api/v1/gamebox/app-login",
                load("lyjx", "https://h.test/x//", "T").appLoginUrl());
        // Refused cases: a wrong projectKey, an empty base, a non-HTTP scheme, user info in the
        // URL, a query, and a fragment.
        String[][] refused = {{"other", "http://h.test"}, {"lyjx", ""}, {"lyjx", "ftp://h.test"},
                {"lyjx", "http://u:p@h.test"}, {"lyjx", "http://h.test/?q=1"}, {"lyjx", "http://h.test/#f"}};
        for (String[] config : refused) {
            assertThrows(config[1], IllegalArgumentException.class, () -> load(config[0], config[1], "T"));
        }
    }

    @Test
    public void configTitleFallsBackToTheDefault() throws Exception {
        // The title is trimmed. A title that is blank after trimming, or longer than 32
        // characters, falls back to the default, and so does an unparseable file.
        assertEquals("T", load("lyjx", "http://h.test", "  T  ").title);
        assertEquals(LoginConfig.DEFAULT_TITLE, load("lyjx", "http://h.test", "   ").title);
        assertEquals(LoginConfig.DEFAULT_TITLE, load("lyjx", "http://h.test", "a".repeat(33)).title);
        assertEquals(LoginConfig.DEFAULT_TITLE, LoginConfig.titleOf(withConfig("not json")));
    }
}
