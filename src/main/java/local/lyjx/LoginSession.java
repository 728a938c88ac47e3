/*
 * Shows a login panel over one activity, drives at most one credential request at a time, and
 * reports the end of the session to an Outcome as accepted or cancelled. A static active field
 * holds the one shown session: show reuses it for the same activity and cancels it for a different
 * one. Submitting builds an Attempt, runs it on a new background thread and posts its result to
 * the main-thread handler through settle, while a 60-second deadline on the same handler may
 * expire it first. Identity checks against the attempt field make whichever of the two arrives
 * second do nothing. Once finished is set, window actions, settle and expire only wipe the held
 * credentials.
 */
package local.lyjx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

final class LoginSession implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "LyjxBoxLogin";
    // Fallback that frees the panel if a request never reports back.
    private static final long ATTEMPT_TIMEOUT_MS = 60_000L;
    /**
     * settle, expire and each deadline run on the main looper through this handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * The session currently shown. close clears it, but only while it still points at that
     * session.
     */
    private static LoginSession active;

    interface Outcome {
        void accepted(LocalAuth.Grant grant);

        void cancelled();
    }

    private final Activity activity;
    private Outcome outcome;
    private LoginPanel panel;
    /**
     * Set once callbacks are registered, so close unregisters exactly once.
     */
    private boolean observing;
    /**
     * Set by complete or cancel and never reset, so a session ends only once.
     */
    private boolean finished;
    // The single request permitted to be in flight. Submitting is refused while this is non-null,
    // so a burst of taps on the still-visible button can never start two requests.
    private Attempt attempt;

    /**
     * Identity matters: settle and expire act only while this object is still the session's
     * attempt.
     */
    private final class Attempt {
        final LocalAuth.Request request;
        // Held only for the one save that follows a verified sign-in, then forgotten.
        String name;
        String password;
        /**
         * Each attempt has its own deadline object, so removeCallbacks cancels only that attempt's
         * timer.
         */
        final Runnable deadline = new Runnable() {
            @Override
            public void run() {
                expire(Attempt.this);
            }
        };

        Attempt(LocalAuth.Request request, String name, String password) {
            this.request = request;
            this.name = name;
            this.password = password;
        }

        /**
         * Runs on the background thread. A Failure's message is shown to the user; any other
         * RuntimeException is logged by class name only and replaced with a generic sentence. The
         * result is always posted back, and settle discards it when the session has moved on.
         */
        void perform() {
            LocalAuth.Grant granted = null;
            String error = null;
            try {
                granted = request.execute();
            } catch (LocalAuth.Failure failure) {
                error = failure.getMessage();
            } catch (RuntimeException e) {
                Log.w(TAG, "login request failed: " + e.getClass().getSimpleName());
                error = "登录失败，请重试。";
            }
            final LocalAuth.Grant accepted = granted;
            final String message = error;
            UI.post(new Runnable() {
                @Override
                public void run() {
                    settle(Attempt.this, accepted, message);
                }
            });
        }

        /**
         * Called on every path that ends an attempt, so the plain-text credentials do not outlive
         * it.
         */
        void forget() {
            name = null;
            password = null;
        }
    }

    private LoginSession(Activity activity, Outcome outcome) {
        this.activity = activity;
        this.outcome = outcome;
    }

    // Opens the login window over the activity, or reuses the session already shown there.
    // An activity that is already gone is reported as a cancel.
    static void show(Activity activity, Outcome outcome) {
        if (gone(activity)) {
            outcome.cancelled();
            return;
        }
        if (active != null) {
            // Same activity: the new Outcome replaces the old one, and the old one is never
            // notified.
            if (active.activity == activity) {
                active.outcome = outcome;
                return;
            }
            // A session on another activity is cancelled first, which notifies its own Outcome and
            // clears active.
            active.cancel();
        }
        LoginSession session = new LoginSession(activity, outcome);
        // Assigned before open, so if open throws, cancel reaches close and clears active again.
        active = session;
        try {
            session.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "login window failed: " + e.getClass().getSimpleName());
            session.cancel();
        }
    }

    private static boolean gone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    private void open() {
        // Registered before the panel is built, and flagged at once, so close unregisters even if
        // a later step throws.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        observing = true;
        // The panel's own actions go through guarded, the same as the buttons.
        panel = new LoginPanel(activity, LoginConfig.titleOf(activity), new LoginPanel.Guard() {
            @Override
            public void run(Runnable action) {
                guarded(action);
            }
        });
        panel.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guarded(new Runnable() {
                    @Override
                    public void run() {
                        submit();
                    }
                });
            }
        });
        panel.exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guarded(new Runnable() {
                    @Override
                    public void run() {
                        cancel();
                    }
                });
            }
        });
        panel.password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                // The keyboard's done action submits through the button, and only while it is enabled.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    guarded(new Runnable() {
                        @Override
                        public void run() {
                            if (panel.submit.isEnabled()) {
                                // performClick goes through the submit listener, so the keyboard
                                // path gets the same guard and checks as a tap.
                                panel.submit.performClick();
                            }
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        panel.show();
    }

    // Runs a window action unless the session is over; a gone activity or a failing action
    // cancels the session instead.
    private void guarded(Runnable action) {
        if (finished) {
            return;
        }
        try {
            // A finishing or destroyed activity turns any action into a cancel, so the window is
            // never touched after the activity has gone.
            if (gone(activity)) {
                cancel();
                return;
            }
            action.run();
        } catch (RuntimeException e) {
            Log.w(TAG, "login window action failed: " + e.getClass().getSimpleName());
            cancel();
        }
    }

    private void submit() {
        if (attempt != null) {
            return;
        }
        // The account is trimmed but the password is not, so spaces in a password are kept.
        String name = panel.identifier.getText().toString().trim();
        String password = panel.password.getText().toString();
        String problem = credentialProblem(name, password);
        if (problem != null) {
            panel.showMessage(problem);
            return;
        }
        LocalAuth.Request request;
        // Any failure to load the config or build the body leaves the fields as typed, shows a
        // message and starts nothing.
        try {
            request = new LocalAuth.Request(LoginConfig.load(activity), LocalAuth.requestBody(name, password));
        } catch (Exception e) {
            Log.w(TAG, "login config unusable: " + e.getClass().getSimpleName());
            panel.showMessage("安装包缺少有效的登录配置，请重新生成并安装。");
            return;
        }
        // Clear the password field once it has been copied into the request.
        panel.password.setText("");
        panel.showMessage("");
        panel.showSubmitting();
        start(new Attempt(request, name, password));
    }

    private static String credentialProblem(String name, String password) {
        // Lengths are UTF-16 char counts, checked after the account has been trimmed.
        if (name.length() == 0 || password.length() == 0) {
            return "请输入账号和密码。";
        }
        if (name.length() > LocalAuth.MAX_CREDENTIAL_LENGTH
                || password.length() > LocalAuth.MAX_CREDENTIAL_LENGTH) {
            return "账号和密码都不能超过 64 个字符。";
        }
        return null;
    }

    private void start(final Attempt current) {
        // The attempt is recorded and its deadline posted before the thread starts, so even a very
        // fast result finds a matching attempt in settle.
        attempt = current;
        UI.postDelayed(current.deadline, ATTEMPT_TIMEOUT_MS);
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    current.perform();
                }
            }, "lyjx-box-login").start();
        } catch (RuntimeException e) {
            Log.w(TAG, "login thread failed: " + e.getClass().getSimpleName());
            current.request.abort();
            settle(current, null, "无法发起登录请求，请重试。");
        }
    }

    private void settle(Attempt settled, LocalAuth.Grant granted, String message) {
        // The deadline is removed on every path, including results that are dropped.
        UI.removeCallbacks(settled.deadline);
        // A result for an attempt that expired, was cancelled or belongs to a finished session
        // only wipes credentials; the panel may already be null.
        if (attempt != settled || finished) {
            settled.forget();
            return;
        }
        attempt = null;
        // Failure: the button is ready again and focus returns to the password field, which submit
        // emptied.
        if (granted == null) {
            settled.forget();
            panel.showReady();
            panel.showMessage(message);
            panel.password.requestFocus();
            return;
        }
        // Success keeps the credentials for complete, which saves them and then forgets them.
        complete(granted, settled);
    }

    private void expire(Attempt expired) {
        // An attempt that has already settled or been cancelled is ignored. After an expiry, the
        // posted result from perform no longer matches attempt and is dropped in settle.
        if (attempt != expired || finished) {
            return;
        }
        attempt = null;
        expired.request.abort();
        expired.forget();
        panel.showReady();
        panel.showMessage(LocalAuth.ATTEMPT_TIMED_OUT);
    }

    private void complete(LocalAuth.Grant granted, Attempt settled) {
        // Set before close and the hand-off, so a cancel from the activity being destroyed, or a
        // click during them, does nothing.
        finished = true;
        close();
        try {
            // The grant is handed over before saving, so a failed save never holds back the sign-in.
            outcome.accepted(granted);
            // The Toast is shown when SavedLogin.save returns false; the sign-in stands either
            // way.
            if (!SavedLogin.save(activity, settled.name, settled.password)) {
                Toast.makeText(activity, "已登录，但本次账号未能保存。", Toast.LENGTH_LONG).show();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "login hand-off failed: " + e.getClass().getSimpleName());
        } finally {
            // Runs even if the Outcome or the save throws, so the credentials are always wiped.
            settled.forget();
        }
    }

    /**
     * Calling it more than once is harmless: only the first call aborts the attempt, closes the
     * window and reports cancelled.
     */
    private void cancel() {
        if (finished) {
            return;
        }
        finished = true;
        Attempt pending = attempt;
        attempt = null;
        if (pending != null) {
            UI.removeCallbacks(pending.deadline);
            pending.request.abort();
            pending.forget();
        }
        close();
        try {
            outcome.cancelled();
        } catch (RuntimeException e) {
            Log.w(TAG, "login cancel hand-off failed: " + e.getClass().getSimpleName());
        }
    }

    private void close() {
        // Checked so that closing a session never clears a newer session's reference.
        if (active == this) {
            active = null;
        }
        LoginPanel window = panel;
        panel = null;
        if (window != null) {
            try {
                // Dismiss failures are ignored so that unregistering still runs.
                window.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
        if (observing) {
            observing = false;
            try {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            } catch (RuntimeException e) {
                Log.w(TAG, "login lifecycle unregister failed: " + e.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onActivityCreated(Activity created, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity started) {
    }

    @Override
    public void onActivityResumed(Activity resumed) {
    }

    @Override
    public void onActivityPaused(Activity paused) {
    }

    @Override
    public void onActivityStopped(Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity saved, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // The callbacks fire for every activity in the application; only this session's own
        // activity cancels it.
        if (destroyed == activity) {
            cancel();
        }
    }
}
