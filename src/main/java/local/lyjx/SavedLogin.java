/*
 * Keeps every saved account as one JSON array string under a single key in the activity's private
 * preferences, newest entry first. save rebuilds that array with the new account in front and
 * drops any older entry with the same name, so names stay unique. load, accounts and find all read
 * it back through stored, which turns a missing or unparseable value into an empty array.
 */
package local.lyjx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SavedLogin keeps the accounts that signed in, newest first, in plain SharedPreferences. Each
 * account is returned as {name, password}.
 */
final class SavedLogin {
    private static final String PREFERENCES = "lyjx-login";
    private static final String ACCOUNTS = "accounts";
    private static final String NAME = "name";
    private static final String PASSWORD = "password";

    private SavedLogin() {
    }

    /** Puts the account first, replacing an older entry of the same name; false when not kept. */
    static boolean save(Activity activity, String name, String password) {
        try {
            // stored never throws, so a corrupt value is replaced by this save instead of blocking
            // it.
            JSONArray saved = stored(activity);
            JSONArray accounts = new JSONArray();
            accounts.put(new JSONObject().put(NAME, name).put(PASSWORD, password));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject account = saved.getJSONObject(i);
                // Drops the older entry with this name; saving old, demo, then old again leaves
                // [old, demo].
                if (!name.equals(account.optString(NAME))) accounts.put(account);
            }
            // commit writes at once and reports whether the write succeeded, which becomes save's
            // result.
            return preferences(activity).edit().putString(ACCOUNTS, accounts.toString()).commit();
        } catch (JSONException e) {
            // On a JSON error nothing is written, and the stored accounts stay as they were.
            return false;
        }
    }

    /** The account that signed in last, or null when none is kept. */
    static String[] load(Activity activity) {
        JSONArray saved = stored(activity);
        // Index 0 is the newest entry, because save always puts the latest account first.
        return saved.length() == 0 ? null : account(saved.optJSONObject(0));
    }

    static String[] accounts(Activity activity) {
        JSONArray saved = stored(activity);
        String[] names = new String[saved.length()];
        for (int i = 0; i < names.length; i++) {
            // Names keep the stored order; an entry without a name gives an empty string.
            names[i] = saved.optJSONObject(i).optString(NAME);
        }
        return names;
    }

    static String[] find(Activity activity, String name) {
        JSONArray saved = stored(activity);
        for (int i = 0; i < saved.length(); i++) {
            // Matching is exact, with no trimming or case folding; save keeps names unique, so at
            // most one entry matches.
            if (name.equals(saved.optJSONObject(i).optString(NAME))) {
                return account(saved.optJSONObject(i));
            }
        }
        return null;
    }

    private static String[] account(JSONObject account) {
        return new String[]{account.optString(NAME), account.optString(PASSWORD)};
    }

    private static JSONArray stored(Activity activity) {
        try {
            // When nothing has been saved yet, "[]" yields an empty array.
            return new JSONArray(preferences(activity).getString(ACCOUNTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
