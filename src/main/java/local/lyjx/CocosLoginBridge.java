/*
 * Opens the native login UI on the UI thread when JS asks, then turns the outcome into a JSON
 * object with status and requestId, adding authorizeCode and accountId when accepted. That JSON is
 * embedded in a script run on the game thread which calls receive on the JS sink object, so JS can
 * match results to requests by requestId. An accepted result that cannot be serialized is reported
 * as cancelled.
 */
package local.lyjx;

import android.app.Activity;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GlobalObject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** CocosLoginBridge 连接 JS sink 与本地登录界面。 */
public final class CocosLoginBridge {
    static final String SCRIPT_ENTRY = "__lyjxBoxLogin";
    private static final String TAG = "LyjxBoxLogin";

    private CocosLoginBridge() {
    }

    /** open 只表示请求已交给 Android UI；登录结果随后经由 JS 发布。 */
    public static boolean open(final int requestId) {
        final Activity activity = GlobalObject.getActivity();
        if (activity == null) return false;
        // The outcome callbacks may run on any thread; deliver moves the result to the game
        // thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LoginSession.show(activity, new LoginSession.Outcome() {
                    public void accepted(LocalAuth.Grant grant) {
                        deliver(acceptedResult(requestId, grant));
                    }

                    public void cancelled() {
                        deliver(cancelledResult(requestId));
                    }
                });
            }
        });
        return true;
    }

    private static String acceptedResult(int requestId, LocalAuth.Grant grant) {
        try {
            JSONObject result = result("accepted", requestId);
            result.put("authorizeCode", grant.authorizeCode);
            result.put("accountId", grant.accountId);
            return result.toString();
        } catch (JSONException e) {
            Log.w(TAG, "login result unserializable: " + e.getClass().getSimpleName());
            // Falling back to cancelled keeps one result per requestId even when serialization
            // fails.
            return cancelledResult(requestId);
        }
    }

    private static String cancelledResult(int requestId) {
        try {
            return result("cancelled", requestId).toString();
        } catch (JSONException e) {
            // requestId is an int, so this hand-built JSON needs no escaping.
            return "{\"status\":\"cancelled\",\"requestId\":" + requestId + "}";
        }
    }

    private static JSONObject result(String status, int requestId)
            throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status", status);
        result.put("requestId", requestId);
        return result;
    }

    private static void deliver(final String json) {
        // The guard makes the script do nothing if the sink is missing or null, so a result
        // arriving before JS installs it is dropped.
        final String script = "typeof " + SCRIPT_ENTRY
                + "===\"object\"&&" + SCRIPT_ENTRY
                + "!==null&&" + SCRIPT_ENTRY + ".receive("
                + asciiStringLiteral(json) + ");";
        try {
            CocosHelper.runOnGameThread(new Runnable() {
                public void run() {
                    CocosJavascriptJavaBridge.evalString(script);
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "login result delivery failed: " + e.getClass().getSimpleName());
        }
    }

    static String asciiStringLiteral(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16).append('"');
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character >= 0x20 && character < 0x7f
                    && character != '"' && character != '\\') {
                out.append(character);
            } else {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
            }
        }
        return out.append('"').toString();
    }
}
