/*
 * Builds a fixed, non-cancelable login card as a dialog, sized and placed from the screen metrics,
 * holding skinned account and password fields, a status line, a login button and a footer of
 * switch-account and exit buttons. Frame turns the screen size into the card's window rectangle
 * and the padding of its content area, and element sizes are fractions of that area. Skin decodes
 * all artwork up front and supplies heights that keep each image's aspect. The switch-account
 * button and the picker's buttons run their actions through the caller's Guard, and the picker is
 * a second dialog that reuses the same Frame and window styling and writes back into the panel's
 * fields. Callers drive the login state with showMessage, showSubmitting and showReady, while
 * submit and exit are package-visible and get no listeners here.
 */
package local.lyjx;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Login dialog drawn from the lyjx-login-ui artwork: a title, the account and
 * password fields carrying a small icon each, a login button and a footer with
 * switch-account and exit buttons. User actions run through the given Guard.
 */
final class LoginPanel extends Dialog {
    /** Subtitle shown as the card title. */
    static final String SUBTITLE = "\u8d26\u53f7\u767b\u5f55";

    /**
     * Log tag for the input-connection traces written by Input.
     */
    private static final String TAG = "LyjxBoxLogin";
    /**
     * Prefix for Skin.load, which opens the asset at this prefix, then the image name, then
     * ".png".
     */
    private static final String ASSET_DIR = "lyjx-login-ui/";

    /** Card height as a fraction of the screen height. */
    private static final float FRAME_HEIGHT_OF_SCREEN = 0.76f;
    /** Card centre as fractions of the screen width and height. */
    private static final float CENTER_X_OF_SCREEN = 0.74f;
    private static final float CENTER_Y_OF_SCREEN = 0.52f;

    /** Element sizes as fractions of the safe content area. */
    private static final float TITLE_BAND_H = 0.1692f;
    /**
     * Used for both the field height and the height of its icon slot, so the icon and field in a
     * row line up.
     */
    private static final float ROW_H = 0.1505f;
    private static final float ICON_GAP_W = 0.0255f;
    private static final float STATUS_BAND_H = 0.0476f;
    private static final float ANOTHER_W = 0.76f;
    private static final float ANOTHER_TEXT_H = 0.06f;
    private static final float TITLE_TEXT_H = 0.0724f;
    private static final float INPUT_W = 0.6671f;
    private static final float INPUT_TEXT_H = 0.0457f;
    private static final float STATUS_TEXT_H = 0.0381f;
    private static final float LOGIN_W = 0.8594f;
    private static final float FOOTER_BUTTON_W = 0.4401f;
    private static final float SUBMITTING_TEXT_H = 0.085f;
    /**
     * Also the base for an account entry's side padding in accountEntry.
     */
    private static final float ENTRY_W = 0.6f;

    /** Gap heights between the panel's rows, as fractions of the content height. */
    private static final float FIRST_ROW_GAP_H = 0.0049f;
    private static final float SECOND_ROW_GAP_H = 0.021f;
    private static final float FOOTER_GAP_H = 0.059f;
    private static final float PICKER_SECTION_GAP_H = 0.04f;
    private static final float PICKER_GAP_H = 0.02f;

    /**
     * Colours are ARGB ints with full alpha, so text is drawn fully opaque.
     */
    private static final int TITLE_COLOR = 0xffffecb4;
    private static final int CAPTION_COLOR = 0xffffe6a6;
    private static final int OUTLINE_COLOR = 0xff200e04;
    private static final int INPUT_COLOR = 0xfff3e2b8;
    private static final int HINT_COLOR = 0xff8a7d66;
    private static final int STATUS_COLOR = 0xffff8a6a;
    /** Alpha of a disabled button's artwork. */
    private static final int DISABLED_ALPHA = 0x99;
    /** Backdrop dim, and an account entry's side padding as a fraction of its width. */
    private static final float DIM = 0.42f;
    private static final float ENTRY_SIDE_PADDING = 0.12f;

    /**
     * Receives click actions as Runnables; the panel never runs them directly, so whether and when
     * an action runs is up to the Guard.
     */
    interface Guard { void run(Runnable action); }

    private final Activity activity;

    private final Guard actions;
    private final Skin skin;
    private final Frame frame;
    private final LinearLayout form;
    private final TextView status;
    private final Drawable loginBackground;
    private final Button switchAccount;
    final EditText identifier;
    final EditText password;
    final Button submit;
    final Button exit;
    /**
     * The open picker dialog, or null; showAccounts checks it to avoid stacking a second picker,
     * and dismiss closes it with the panel.
     */
    private Dialog accountPicker;

    /**
     * The order of the form's rows is the order of the addView calls below: heading, account row,
     * password row, status line, login button, footer.
     */
    LoginPanel(Activity activity, String title, Guard actions) {
        super(activity);
        setTitle(title);
        this.activity = activity;
        this.actions = actions;
        skin = new Skin(activity);
        frame = new Frame(activity.getResources().getDisplayMetrics());
        // Window features must be requested before setContentView, which this constructor calls
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a touch outside closes the card, so it stays up until dismiss
        // is called.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        form = column();
        // The form itself can take focus, which lets show hand focus to it instead of to a field,
        // so no field is focused and the keyboard is not raised on opening.
        form.setFocusableInTouchMode(true);
        form.addView(heading(SUBTITLE), block(LinearLayout.LayoutParams.MATCH_PARENT,
                frame.h(TITLE_BAND_H), 0));

        identifier = field("\u8bf7\u8f93\u5165\u8d26\u53f7", "\u8d26\u53f7", false);
        identifier.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addFieldRow(skin.accountSlot, identifier, frame.h(FIRST_ROW_GAP_H));
        password = field("\u8bf7\u8f93\u5165\u5bc6\u7801", "\u5bc6\u7801", true);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        addFieldRow(skin.passwordSlot, password, frame.h(SECOND_ROW_GAP_H));

        // The status text sits in a band of fixed minimum height so that showing or hiding a
        // message does not move the rows below it.
        status = text("", frame.h(STATUS_TEXT_H), STATUS_COLOR);
        status.setGravity(Gravity.CENTER);
        status.setMinHeight(frame.h(STATUS_BAND_H));
        // As a polite live region, changes to the status text are announced by accessibility
        // services without interrupting speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.INVISIBLE);
        form.addView(status, block(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        // Kept so showReady can restore the login button's state artwork after showSubmitting
        // replaced it.
        loginBackground = states(skin.login, skin.loginPressed);
        submit = pictureButton(loginBackground, "\u767b\u5f55\u6e38\u620f");
        int loginWidth = frame.w(LOGIN_W);
        // The button's height follows the login artwork's aspect at the chosen width, so the image
        // is not stretched.
        form.addView(submit, block(loginWidth, skin.heightAt(skin.login, loginWidth), 0));

        switchAccount = pictureButton(states(skin.switchAccount, skin.switchAccountPressed),
                "\u5207\u6362\u8d26\u53f7");
        exit = pictureButton(states(skin.exit, skin.exitPressed), "\u9000\u51fa");
        int footerWidth = frame.w(FOOTER_BUTTON_W);
        // The footer height comes from the switch-account artwork and is used for the exit button
        // too.
        int footerHeight = skin.heightAt(skin.switchAccount, footerWidth);
        LinearLayout footer = new LinearLayout(activity);
        footer.addView(switchAccount, new LinearLayout.LayoutParams(
                0, footerHeight, 1f));
        footer.addView(exit, new LinearLayout.LayoutParams(0, footerHeight, 1f));
        // Each footer button has weight 1 in a footer twice the button width, so each ends up
        // footerWidth wide.
        form.addView(footer, block(footerWidth * 2, footerHeight, frame.h(FOOTER_GAP_H)));

        setContentView(framed(form));
        // Prefills the fields from the stored login, if SavedLogin returns one; fill ignores null.
        fill(SavedLogin.load(activity));
        switchAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LoginPanel.this.actions.run(new Runnable() {
                    public void run() {
                        // Runs only when the Guard lets the action through.
                        showAccounts();
                    }
                });
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, once the dialog has a shown window to size and place.
        styleWindow(this, frame);
        // Moves focus off the fields so the keyboard stays down until the user taps one.
        form.requestFocus();
    }

    void showMessage(String text) {
        status.setText(text);
        // An empty text hides the line with INVISIBLE, which keeps its band, rather than GONE,
        // which would collapse it.
        status.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    void showSubmitting() {
        setInputsEnabled(false);
        // A plain bitmap has no states, so the button keeps its pressed look while disabled during
        // submission.
        submit.setBackground(new BitmapDrawable(activity.getResources(), skin.primaryPressed));
        caption(submit, "\u767b\u5f55\u4e2d\u2026", frame.h(SUBMITTING_TEXT_H));
    }

    void showReady() {
        setInputsEnabled(true);
        submit.setBackground(loginBackground);
        // Clears the submitting caption; the normal login artwork carries its own label.
        submit.setText("");
    }

    @Override
    public void dismiss() {
        // The password never outlives the panel.
        password.setText("");
        // Closing the panel also closes an open picker, so it cannot outlive the panel and write
        // into its fields later.
        if (accountPicker != null) {
            accountPicker.dismiss();
        }
        accountPicker = null;
        super.dismiss();
    }

    /**
     * Covers every control that can start an action, so nothing can be pressed while a submission
     * is in progress.
     */
    private void setInputsEnabled(boolean enabled) {
        identifier.setEnabled(enabled);
        password.setEnabled(enabled);
        submit.setEnabled(enabled);
        exit.setEnabled(enabled);
        switchAccount.setEnabled(enabled);
    }

    /**
     * Expects an array with the identifier at index 0 and the password at index 1; null is a
     * no-op.
     */
    private void fill(String[] account) {
        if (account == null) {
            return;
        }
        identifier.setText(account[0]);
        password.setText(account[1]);
        // The caller's array is cleared after copying, so it no longer holds the account once the
        // fields have it.
        account[0] = null;
        account[1] = null;
    }

    private void showAccounts() {
        // A second tap while the picker is showing does nothing; a dismissed picker is replaced by
        // a new one.
        if (accountPicker != null && accountPicker.isShowing()) {
            return;
        }
        final Dialog picker = new Dialog(activity);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = column();
        layout.addView(heading("\u5207\u6362\u8d26\u53f7"),
                block(LinearLayout.LayoutParams.MATCH_PARENT, frame.h(TITLE_BAND_H), 0));

        String[] accounts = SavedLogin.accounts(activity);
        // With no stored accounts, a hint line takes the place of the list; the other buttons are
        // still added.
        if (accounts.length == 0) {
            TextView empty = text("\u767b\u5f55\u6210\u529f\u7684\u8d26\u53f7\u4f1a\u81ea\u52a8\u4fdd\u5b58\u5728\u8fd9\u91cc",
                    frame.h(STATUS_TEXT_H), HINT_COLOR);
            empty.setGravity(Gravity.CENTER);
            layout.addView(empty, block(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, frame.h(PICKER_GAP_H)));
        }
        int width = frame.w(ENTRY_W);
        for (String account : accounts) {
            // Each entry is ENTRY_W wide with the height of the secondary artwork at that width.
            layout.addView(accountEntry(picker, account), block(width,
                            skin.heightAt(skin.secondary, width), frame.h(PICKER_GAP_H)));
        }

        Button another = captionButton(states(skin.primary, skin.primaryPressed),
                "\u767b\u5f55\u5176\u4ed6\u8d26\u53f7", frame.h(ANOTHER_TEXT_H));
        int anotherWidth = frame.w(ANOTHER_W);
        layout.addView(another, block(anotherWidth,
                skin.heightAt(skin.primary, anotherWidth), frame.h(PICKER_SECTION_GAP_H)));
        another.setOnClickListener(guarded(new Runnable() {
            public void run() {
                // Starting over with another account clears both fields and any message before
                // closing the picker.
                identifier.setText("");
                password.setText("");
                showMessage("");
                picker.dismiss();
                identifier.requestFocus();
            }
        }));

        Button back = captionButton(states(skin.secondary, skin.secondaryPressed),
                "\u8fd4\u56de", frame.h(INPUT_TEXT_H));
        int backWidth = frame.w(FOOTER_BUTTON_W);
        layout.addView(back, block(backWidth, skin.heightAt(skin.secondary, backWidth),
                frame.h(PICKER_GAP_H)));
        back.setOnClickListener(guarded(new Runnable() {
            public void run() {
                picker.dismiss();
            }
        }));

        picker.setContentView(framed(layout));
        // Recorded before show, so dismiss can close this picker as soon as it exists.
        accountPicker = picker;
        picker.show();
        // Gets the same window size, position and dim as the card, so the picker covers it
        // exactly.
        styleWindow(picker, frame);
    }

    /** Choosing a remembered account fills the fields and closes the picker. */
    private Button accountEntry(final Dialog picker, final String value) {
        Button entry = captionButton(states(skin.secondary, skin.secondaryPressed),
                value, frame.h(INPUT_TEXT_H));
        // Side padding scales with the entry width; with ENTRY_W at 0.6 and a content width of
        // 431, the width is 259 and the padding is round(259 × 0.12) = 31.
        int side = Math.round(frame.w(ENTRY_W) * ENTRY_SIDE_PADDING);
        entry.setPadding(side, 0, side, 0);
        entry.setSingleLine(true);
        // Long account names are cut with an ellipsis at the end to stay on one line.
        entry.setEllipsize(TextUtils.TruncateAt.END);
        entry.setOnClickListener(guarded(new Runnable() {
            public void run() {
                // Looks up the stored login for this name before closing the picker; a null result
                // means only the name is known, so the password field is cleared and a prompt is
                // shown instead.
                String[] account = SavedLogin.find(activity, value);
                picker.dismiss();
                if (account == null) {
                    identifier.setText(value);
                    password.setText("");
                    showMessage("\u8be5\u8d26\u53f7\u9700\u8981\u91cd\u65b0\u8f93\u5165\u5bc6\u7801\u3002");
                } else {
                    fill(account);
                    showMessage("");
                    form.requestFocus();
                }
            }
        }));
        return entry;
    }

    /**
     * Wraps an action so a click goes through the Guard instead of running the action directly.
     */
    private View.OnClickListener guarded(final Runnable action) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                actions.run(action);
            }
        };
    }

    private View framed(LinearLayout column) {
        // ScrollView keeps the whole form reachable when the keyboard takes
        // part of the screen.
        ScrollView scroll = new ScrollView(activity);
        // The column keeps its natural height; with adjust-resize, a smaller window lets it
        // scroll.
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(column);
        FrameLayout frameView = new FrameLayout(activity);
        frameView.setBackground(new BitmapDrawable(activity.getResources(), skin.frame));
        // The padding keeps the content inside the frame artwork's safe area, so the column gets
        // exactly Frame's content width and height.
        frameView.setPadding(frame.sidePadding, frame.topPadding,
                frame.sidePadding, frame.bottomPadding);
        frameView.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return frameView;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private void addFieldRow(Bitmap slot, EditText input, int topMargin) {
        int rowH = frame.h(ROW_H);
        // The slot keeps its bitmap's aspect at the row height; for example a 120×100 bitmap at a
        // 79 px row is round(79 × 120 / 100) = 95 px wide.
        int slotW = Math.round((float) rowH * slot.getWidth() / slot.getHeight());
        int inputW = frame.w(INPUT_W);
        int gap = frame.w(ICON_GAP_W);
        ImageView icon = new ImageView(activity);
        icon.setImageBitmap(slot);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout row = new LinearLayout(activity);
        row.addView(icon, new LinearLayout.LayoutParams(slotW, rowH));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(inputW, rowH);
        inputParams.leftMargin = gap;
        row.addView(input, inputParams);
        // The row's width is the exact sum of its parts, so block can center it within the column.
        form.addView(row, block(slotW + gap + inputW, rowH, topMargin));
    }

    /**
     * Every block is centered horizontally in its column, and the top margin gives the gap above
     * it.
     */
    private static LinearLayout.LayoutParams block(int width, int height, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        return params;
    }

    private TextView text(String value, int textHeight, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        // Text sizes are passed in pixels because they are fractions of the content area in
        // pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        view.setTextColor(color);
        return view;
    }

    private TextView heading(String value) {
        TextView view = text(value, frame.h(TITLE_TEXT_H), TITLE_COLOR);
        view.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        view.setLetterSpacing(0.2f);
        view.setGravity(Gravity.CENTER);
        // A zero-offset shadow with a radius of 12% of the text height draws a dark halo around
        // the title glyphs.
        view.setShadowLayer(frame.h(TITLE_TEXT_H) * 0.12f, 0f, 0f, OUTLINE_COLOR);
        return view;
    }

    private EditText field(String hint, String description, boolean secret) {
        EditText view = new Input(activity, description);
        view.setHint(hint);
        view.setContentDescription(description);
        view.setSingleLine(true);
        // With state saving off, field text is not kept in saved instance state and restored on
        // recreation.
        view.setSaveEnabled(false);
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (secret) {
            // Masking comes from the transformation method alone; the input type stays plain text
            // for both fields.
            view.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, frame.h(INPUT_TEXT_H));
        view.setTextColor(INPUT_COLOR);
        view.setHintTextColor(HINT_COLOR);
        view.setGravity(Gravity.CENTER_VERTICAL);
        SlicedBox box = new SlicedBox(skin.inputBox);
        view.setBackground(box);
        // Padding equals the box's end-cap width at the row height, so text starts and ends inside
        // the stretched middle band.
        int edge = box.capWidthAt(frame.h(ROW_H));
        view.setPadding(edge, 0, edge, 0);
        return view;
    }

    private Button pictureButton(Drawable artwork, String description) {
        Button button = plainButton(artwork);
        button.setText("");
        button.setContentDescription(description);
        return button;
    }

    private Button captionButton(Drawable artwork, String label, int textHeight) {
        Button button = plainButton(artwork);
        caption(button, label, textHeight);
        return button;
    }

    /**
     * Zeroing padding and minimum sizes lets the button take exactly its layout size, and a null
     * state-list animator turns off the default press elevation animation.
     */
    private Button plainButton(Drawable artwork) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        button.setBackground(artwork);
        return button;
    }

    /**
     * Static because it touches only the given button; showSubmitting uses it to re-caption the
     * login button.
     */
    private static void caption(Button button, String label, int textHeight) {
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        button.setTextColor(CAPTION_COLOR);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setShadowLayer(textHeight * 0.12f, 0f, 0f, OUTLINE_COLOR);
    }

    /**
     * StateListDrawable uses the first entry that matches, so the disabled entry comes first to
     * win over pressed, and the empty state set comes last as the fallback.
     */
    private StateListDrawable states(Bitmap normal, Bitmap pressed) {
        // Disabled buttons show the pressed artwork, dimmed.
        BitmapDrawable disabled = new BitmapDrawable(activity.getResources(), pressed);
        disabled.setAlpha(DISABLED_ALPHA);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(activity.getResources(), pressed));
        states.addState(new int[]{}, new BitmapDrawable(activity.getResources(), normal));
        return states;
    }

    /** Window positioning shared by the card and the account picker. */
    private static void styleWindow(Dialog dialog, Frame frame) {
        // The transparent background leaves only the frame artwork visible around the content.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(frame.width, frame.height);
        // With TOP|LEFT gravity, params.x and params.y are offsets from the screen's top-left
        // corner, so the window lands at frame.left and frame.top.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = frame.left;
        params.y = frame.top;
        params.dimAmount = DIM;
        window.setAttributes(params);
        // The keyboard is not raised when the window takes focus, and when it does appear the
        // window shrinks so the ScrollView can scroll.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Size and position of the card on the screen, and sizes measured
     * against its content area.
     */
    private static final class Frame {
        /** Safe-area insets inside the frame asset, as fractions of the frame. */
        private static final float CONTENT_SIDE = 0.1193f;
        private static final float CONTENT_TOP = 0.2239f;
        private static final float CONTENT_BOTTOM = 0.1360f;
        /**
         * Width over height of the frame artwork; the card's width is derived from its height with
         * this ratio.
         */
        private static final float FRAME_ASPECT = 0.69093406f;

        final int width;
        final int height;
        final int left;
        final int top;
        final int sidePadding;
        final int topPadding;
        final int bottomPadding;
        private final float contentWidth;
        private final float contentHeight;

        Frame(DisplayMetrics screen) {
            // Example on a 2400×1080 screen: height = round(820.8) = 821 and width = round(821 ×
            // 0.69093406) = 567.
            height = Math.round(screen.heightPixels * FRAME_HEIGHT_OF_SCREEN);
            width = Math.round(height * FRAME_ASPECT);
            // The left edge centers the card on 74% of the screen width, clamped so the card stays
            // on screen; with 2400 px, round(1776 − 283.5) = 1493, under the limit of 1833.
            left = within(Math.round(
                    screen.widthPixels * CENTER_X_OF_SCREEN - width / 2f),
                    screen.widthPixels - width);
            // With 1080 px, round(561.6 − 410.5) = 151, within 0..259.
            top = within(Math.round(
                    screen.heightPixels * CENTER_Y_OF_SCREEN - height / 2f),
                    screen.heightPixels - height);
            sidePadding = Math.round(width * CONTENT_SIDE);
            topPadding = Math.round(height * CONTENT_TOP);
            bottomPadding = Math.round(height * CONTENT_BOTTOM);
            // Continuing the example: padding is 68 at the sides, 184 at the top and 112 at the
            // bottom, which leaves a 431×525 content area.
            contentWidth = width - 2 * sidePadding;
            contentHeight = height - topPadding - bottomPadding;
        }

        /**
         * Rounds a fraction of the content width to pixels; w(INPUT_W) is round(431 × 0.6671) =
         * 288 in the example.
         */
        int w(float fraction) {
            return Math.round(contentWidth * fraction);
        }

        /**
         * Rounds a fraction of the content height to pixels; h(ROW_H) is round(525 × 0.1505) = 79
         * in the example.
         */
        int h(float fraction) {
            return Math.round(contentHeight * fraction);
        }

        /**
         * Clamps into 0..max; if max is negative because the card is larger than the screen, the
         * result is 0.
         */
        private static int within(int value, int max) {
            return Math.max(0, Math.min(value, max));
        }
    }

    /** The panel's artwork, decoded when the panel is built. */
    private static final class Skin {
        final Bitmap frame;
        final Bitmap inputBox;
        final Bitmap accountSlot;
        final Bitmap passwordSlot;
        final Bitmap login;
        final Bitmap loginPressed;
        final Bitmap switchAccount;
        final Bitmap switchAccountPressed;
        final Bitmap exit;
        final Bitmap exitPressed;
        final Bitmap primary;
        final Bitmap primaryPressed;
        final Bitmap secondary;
        final Bitmap secondaryPressed;

        Skin(Activity activity) {
            frame = load(activity, "panel_frame");
            inputBox = load(activity, "input_box");
            accountSlot = load(activity, "icon_slot_account");
            passwordSlot = load(activity, "icon_slot_password");
            login = load(activity, "btn_login_normal");
            loginPressed = load(activity, "btn_login_pressed");
            switchAccount = load(activity, "btn_switch_account_normal");
            switchAccountPressed = load(activity, "btn_switch_account_pressed");
            exit = load(activity, "btn_exit_normal");
            exitPressed = load(activity, "btn_exit_pressed");
            primary = load(activity, "btn_primary_blank_normal");
            primaryPressed = load(activity, "btn_primary_blank_pressed");
            secondary = load(activity, "btn_secondary_blank_normal");
            secondaryPressed = load(activity, "btn_secondary_blank_pressed");
        }

        /**
         * Height that keeps the art's aspect at the given width; a 400×100 image at width 300
         * gives 75.
         */
        int heightAt(Bitmap art, int width) {
            return Math.round((float) width * art.getHeight() / art.getWidth());
        }

        private static Bitmap load(Activity activity, String name) {
            // try-with-resources closes the asset stream whether decoding succeeds or fails.
            try (InputStream stream = activity.getAssets().open(ASSET_DIR + name + ".png")) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // decodeStream returns null for data it cannot decode, and this is turned into an
                // exception so a broken asset stops construction instead of leaving a null bitmap.
                if (bitmap == null) {
                    throw new IllegalStateException("login ui image unreadable: " + name);
                }
                return bitmap;
            } catch (IOException error) {
                throw new IllegalStateException("login ui image missing: " + name, error);
            }
        }
    }

    /**
     * Three-slice drawable for the fields: the end caps keep the asset's
     * aspect and the middle band stretches to the width.
     */
    private static final class SlicedBox extends Drawable {
        /**
         * Fraction of the artwork's width taken by each end cap.
         */
        private static final float CAP_OF_WIDTH = 0.07973174f;

        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final int cap;
        private final Rect source = new Rect();
        private final Rect target = new Rect();

        SlicedBox(Bitmap art) {
            bitmap = art;
            // The cap is fixed in bitmap pixels; capWidthAt converts it to screen pixels for a
            // given box height.
            cap = Math.round(art.getWidth() * CAP_OF_WIDTH);
        }

        /**
         * Scales the cap by box height over bitmap height; a 48 px cap on an 80 px tall bitmap
         * becomes round(48 × 79 / 80) = 47 in a 79 px box.
         */
        int capWidthAt(int boxHeight) {
            return Math.round((float) cap * boxHeight / bitmap.getHeight());
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Caps are limited to half the width each, so on a very narrow box they meet in the
            // middle instead of overlapping, and the middle band shrinks to nothing.
            int capW = Math.min(capWidthAt(bounds.height()), bounds.width() / 2);
            int width = bitmap.getWidth();
            // The three pieces are the left cap, the stretched middle and the right cap, each
            // drawn over the full bounds height.
            piece(canvas, 0, cap, bounds.left, bounds.left + capW);
            piece(canvas, cap, width - cap, bounds.left + capW, bounds.right - capW);
            piece(canvas, width - cap, width, bounds.right - capW, bounds.right);
        }

        /**
         * Reuses the two Rect fields, so drawing allocates no new objects.
         */
        private void piece(Canvas canvas, int srcLeft, int srcRight, int left, int right) {
            source.set(srcLeft, 0, srcRight, bitmap.getHeight());
            target.set(left, getBounds().top, right, getBounds().bottom);
            canvas.drawBitmap(bitmap, source, target, paint);
        }

        @Override
        public void setAlpha(int value) {
            paint.setAlpha(value);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the artwork and the paint's alpha may leave pixels
            // see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * EditText that logs input-method traffic under its name; only lengths, key kinds and input
     * type are logged, not the entered characters.
     */
    private static final class Input extends EditText {
        private final String name;

        Input(Activity activity, String name) {
            super(activity);
            this.name = name;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection connection = super.onCreateInputConnection(outAttrs);
            // If the base class offers no connection, there is none to wrap, so null is passed
            // through.
            if (connection == null) {
                return null;
            }
            Log.i(TAG, "ime connect " + name + " inputType=0x"
                    + Integer.toHexString(outAttrs.inputType));
            // The wrapper is mutable, so the input method can change text through it.
            return new InputConnectionWrapper(connection, true) {
                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    // The key goes through the view's own dispatch first, and the wrapped
                    // connection gets it only if the view did not handle it.
                    boolean handled = dispatchKeyEvent(event);
                    Log.i(TAG, "ime key " + name + " " + describe(event)
                            + " handled=" + handled + " length=" + length());
                    return handled || super.sendKeyEvent(event);
                }

                @Override
                public boolean deleteSurroundingText(int before, int after) {
                    // The length is read before and after the delete so the log shows how much
                    // text it removed.
                    int old = length();
                    boolean handled = super.deleteSurroundingText(before, after);
                    Log.i(TAG, "ime delete " + name + " " + before + "/" + after
                            + " length " + old + "->" + length());
                    return handled;
                }

                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    boolean handled = super.commitText(text, newCursorPosition);
                    Log.i(TAG, "ime commit " + name + " length=" + length());
                    return handled;
                }
            };
        }

        /**
         * Printing keys are logged only as printing, without their key code; other keys are logged
         * with their code.
         */
        private static String describe(KeyEvent event) {
            String action = event.getAction() == KeyEvent.ACTION_DOWN ? "down"
                    : event.getAction() == KeyEvent.ACTION_UP ? "up" : "other";
            return action + (event.isPrintingKey() ? " printing"
                    : " code=" + event.getKeyCode());
        }
    }
}
