/*
 * Reads the login config asset capped at 32 KiB, parses it as JSON and requires the expected
 * schema and projectKey before validating apiBase and normalizing title. load throws on any
 * problem, while titleOf turns any failure into DEFAULT_TITLE. appLoginUrl appends the fixed path
 * to the slash-trimmed base.
 */
package local.lyjx;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * LoginConfig reads assets/lyjx-login.json and derives the app-login URL and
 * the title used by the local login flow.
 */
final class LoginConfig {
    static final String ASSET = "lyjx-login.json";
    /**
     * Used when the title is missing, blank or over 32 chars, and whenever the config fails to
     * load.
     */
    static final String DEFAULT_TITLE = "\u70c8\u7130\u89c9\u9192";

    private static final String SCHEMA = "lyjx-login/1";
    private static final String PROJECT_KEY = "lyjx";
    private static final int MAX_BYTES = 32 * 1024;
    private static final int MAX_URL_LENGTH = 2048;
    private static final int MAX_TITLE_LENGTH = 32;
    private static final String APP_LOGIN_PATH = "/api/v1/gamebox/app-login";

    final String apiBase;
    final String title;

    private LoginConfig(String apiBase, String title) {
        this.apiBase = apiBase;
        this.title = title;
    }

    static LoginConfig load(Context context) throws Exception {
        JSONObject root;
        try (InputStream input = context.getAssets().open(ASSET)) {
            byte[] bytes = readBounded(input);
            root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
        // optString gives an empty string for a missing key, so a missing schema or projectKey
        // fails here.
        if (!SCHEMA.equals(root.optString("schema"))
                || !PROJECT_KEY.equals(root.optString("projectKey"))) {
            throw new IllegalArgumentException("unexpected login config identity");
        }
        return new LoginConfig(apiBase(root.optString("apiBase")),
                title(root.optString("title")));
    }

    /**
     * Reloads and revalidates the whole asset each call, so a bad apiBase also yields the default
     * title.
     */
    static String titleOf(Context context) {
        try {
            return load(context).title;
        } catch (Exception ignored) {
            return DEFAULT_TITLE;
        }
    }

    String appLoginUrl() {
        return apiBase + APP_LOGIN_PATH;
    }

    private static String apiBase(String raw) throws Exception {
        if (raw.length() == 0 || raw.length() > MAX_URL_LENGTH) {
            throw new IllegalArgumentException("bad apiBase");
        }
        URL url = new URL(raw);
        boolean allowedScheme = "http".equals(url.getProtocol()) || "https".equals(url.getProtocol());
        if (!allowedScheme || url.getHost().length() == 0
                || url.getUserInfo() != null
                || url.getQuery() != null || url.getRef() != null) {
            throw new IllegalArgumentException("bad apiBase");
        }
        String value = raw;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private static String title(String raw) {
        String value = raw.trim();
        // Length is counted in UTF-16 units after trimming.
        if (value.length() == 0 || value.length() > MAX_TITLE_LENGTH) return DEFAULT_TITLE;
        return value;
    }

    private static byte[] readBounded(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The check runs before writing, so a file of exactly MAX_BYTES loads and a larger one
            // fails.
            if (output.size() + count > MAX_BYTES) {
                throw new IllegalArgumentException("login config too large");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
