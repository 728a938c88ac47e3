/*
 * Loads the native library when the class is initialized and keeps one lazily created helper
 * around an Api instance. start builds a string through the native initial call from the context
 * and three fixed ids, hands it to Api.start and only logs the returned code; stop calls Api.stop.
 */
package com.soltavex.helper;

import android.content.Context;
import android.util.Log;

import com.dun.clinkapi.Api;

public class ClinkApiHelper {
    static {
        System.loadLibrary("clinkapi");
    }

    private Api mApi;

    private static volatile ClinkApiHelper sClinkApiHelper;

    private static final String TAG = ClinkApiHelper.class.getSimpleName();

    /**
     * The volatile field plus the lock make concurrent first callers share a single instance.
     */
    public static ClinkApiHelper getInstance() {
        if (sClinkApiHelper == null) {
            synchronized (ClinkApiHelper.class) {
                if (sClinkApiHelper == null) {
                    sClinkApiHelper = new ClinkApiHelper();
                }
            }
        }
        return sClinkApiHelper;
    }

    /**
     * Public, so instances can also be made outside getInstance.
     */
    public ClinkApiHelper() {
        mApi = new Api();
    }

    public void startInternal(Context context) {
        if (mApi == null) {
            return;
        }
        int ret = mApi.start(initial(context, 75690, 16280, 81284));
        Log.d(TAG, "sdk ret = " + ret);
    }

    public void stopInternal() {
        if (mApi == null) {
            return;
        }
        mApi.stop();
    }

    public static void start(Context context) {
        ClinkApiHelper.getInstance().startInternal(context);
    }

    public static void stop() {
        ClinkApiHelper.getInstance().stopInternal();
    }

    private native String initial(Context context, int clientId, int appId, int serviceId);
}
