/*
 * Turns the HTTP status and optional JSON error body of a rejected login into a single-line
 * sentence for the user (describe) and a short line of machine fields for the log (summary). The
 * constructor reads and filters every body field once: the code, a displayable message, a retry
 * delay in minutes and two request ids. A 3xx status ignores the body entirely. describe prefers
 * the server's message and otherwise picks a local sentence by code, then by status. summary
 * prints only the fields that passed the character checks.
 */
package local.lyjx;

import org.json.JSONObject;

final class LoginRejection {
    /**
     * Counted in code points, not UTF-16 chars, so a message of 200 CJK characters or emoji still
     * fits.
     */
    static final int MAX_MESSAGE_LENGTH = 200;

    private static final int TOO_MANY_REQUESTS = 429;
    /**
     * 1440 minutes, one day; larger retry values are treated as absent.
     */
    private static final int MAX_RETRY_MINUTES = 24 * 60;
    private static final int MAX_REQUEST_ID_LENGTH = 128;
    private static final int MAX_CODE_LENGTH = 64;
    private static final String RATE_LIMITED = "RATE_LIMITED";

    private static final String BAD_INPUT = "请输入正确的账号和密码。";
    private static final String WRONG_CREDENTIALS = "账号或密码不正确。";
    private static final String DISABLED = "该账号已被停用，请联系客服。";
    private static final String NOT_VERIFIED = "账号验证未通过，请稍后再试。";
    private static final String SERVER_DOWN = "服务器暂不可用，请稍后再试。";
    private static final String NOT_ENABLED = "登录服务未开启，请确认服务器地址后重试。";
    private static final String REDIRECTED = "登录服务地址发生了跳转，请确认服务器地址后重试。";
    private static final String UNAVAILABLE = "登录服务暂时不可用，请稍后再试。";

    private final int status;
    private final String code;
    private final String message;
    private final int retryAfterMinutes;
    private final String requestId;
    private final String serverRequestId;

    private LoginRejection(int status, JSONObject body) {
        boolean redirected = isRedirect(status);
        // For a redirect the body is dropped, so code becomes "", message null, retry 0 and both
        // ids null, and describe falls through to the REDIRECTED sentence.
        JSONObject json = redirected ? null : body;
        this.status = status;
        // A missing or non-string code becomes "" rather than null, so the equals checks and
        // isLoggableCode need no null test.
        this.code = json == null ? "" : text(json.opt("code"));
        this.message = json == null ? null : displayableMessage(json.opt("message"));
        this.retryAfterMinutes = retryAfterMinutes(json);
        this.requestId = json == null ? null : loggableId(json.opt("requestId"));
        this.serverRequestId = json == null ? null : loggableId(json.opt("serverRequestId"));
    }

    static LoginRejection of(int status, JSONObject body) {
        return new LoginRejection(status, body);
    }

    /**
     * The server's message when it is displayable single-line text; otherwise a local sentence
     * chosen from the error code, then the HTTP status. For rate limiting the retry time is added
     * only when the server's message does not already state it.
     */
    String describe() {
        return this.message == null ? localSentence() : withRetryHint(this.message);
    }

    /** Short, newline-free machine fields allowed in the diagnostic log line. */
    String summary() {
        StringBuilder line = new StringBuilder();
        line.append("status=").append(this.status);
        // status is always written; the code only when it passes the character check.
        if (isLoggableCode(this.code)) {
            line.append(" code=").append(this.code);
        }
        if (this.requestId != null) {
            line.append(" requestId=").append(this.requestId);
        }
        if (this.serverRequestId != null) {
            line.append(" serverRequestId=").append(this.serverRequestId);
        }
        return line.toString();
    }

    private String localSentence() {
        if (isRedirect(this.status)) {
            return REDIRECTED;
        }
        if (isRateLimited()) {
            return rateLimitedSentence();
        }
        if ("ACCOUNT_DISABLED".equals(this.code)) return DISABLED;
        if ("INVALID_CREDENTIALS".equals(this.code)) return WRONG_CREDENTIALS;
        if ("VALIDATION_ERROR".equals(this.code) || this.status == 400) return BAD_INPUT;
        if (this.status == 401) return WRONG_CREDENTIALS;
        if (this.status == 503) return SERVER_DOWN;
        if (this.status == 404) return NOT_ENABLED;
        // A rejection built with status 200 and no recognised code.
        if (this.status == 200) return NOT_VERIFIED;
        return UNAVAILABLE;
    }

    private String rateLimitedSentence() {
        // Zero means no usable retry value was found in the body.
        if (this.retryAfterMinutes == 0) {
            return "登录尝试过于频繁，请稍后再试。";
        }
        return "登录尝试过于频繁，请 " + this.retryAfterMinutes + " 分钟后再试。";
    }

    private String withRetryHint(String text) {
        // The hint is skipped when the message already holds the delay as a whole digit run. With
        // 5 minutes, a message containing "5" stays as is, while one containing only "15" still
        // gets the hint, because its run is 15.
        if (!isRateLimited() || this.retryAfterMinutes == 0
                || mentionsNumber(text, this.retryAfterMinutes)) {
            return text;
        }
        return text + "（约 " + this.retryAfterMinutes + " 分钟后可再试）";
    }

    private boolean isRateLimited() {
        // Either signal alone counts, so a RATE_LIMITED code under status 400 is treated as rate
        // limiting.
        return RATE_LIMITED.equals(this.code) || this.status == TOO_MANY_REQUESTS;
    }

    private static boolean isRedirect(int status) {
        return status >= 300 && status < 400;
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : "";
    }

    private static int retryAfterMinutes(JSONObject body) {
        if (body == null) {
            return 0;
        }
        // Searched in this order: top level, then "data", then "details"; the first in-range value
        // wins. For {retryAfterMinutes: 0, data: {retryAfterMinutes: 10}} the 0 is out of range,
        // so 10 is returned.
        JSONObject[] sources = { body, body.optJSONObject("data"), body.optJSONObject("details") };
        for (JSONObject source : sources) {
            Object value = source == null ? null : source.opt("retryAfterMinutes");
            // Only whole JSON numbers count; a fraction such as 1.5 or a string such as "5" is
            // skipped.
            if (value instanceof Integer || value instanceof Long) {
                long minutes = ((Number) value).longValue();
                if (minutes > 0 && minutes <= MAX_RETRY_MINUTES) {
                    return (int) minutes;
                }
            }
        }
        return 0;
    }

    private static boolean mentionsNumber(String text, int number) {
        // run holds the digit run being read, or -1 outside one. Character.digit also accepts
        // non-ASCII decimal digits, such as full-width ones.
        long run = -1;
        for (int i = 0; i <= text.length(); ) {
            int digit = i < text.length()
                    ? Character.digit(text.codePointAt(i), 10) : Character.digit(' ', 10);
            if (digit >= 0) {
                // Capped at Integer.MAX_VALUE so a long digit string cannot overflow the long.
                run = run < 0 ? digit : Math.min(run * 10 + digit, Integer.MAX_VALUE);
            } else {
                if (run == number) {
                    return true;
                }
                run = -1;
            }
            i += i < text.length() ? Character.charCount(text.codePointAt(i)) : 1;
        }
        return false;
    }

    private static String displayableMessage(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        // Line breaks survive visibleText on purpose, so hasLineBreak can reject a multi-line
        // message instead of showing it joined.
        String text = visibleText((String) value);
        text = trimBlank(text);
        if (text.isEmpty() || hasLineBreak(text)
                || text.codePointCount(0, text.length()) > MAX_MESSAGE_LENGTH) {
            return null;
        }
        return text;
    }

    private static String visibleText(String value) {
        StringBuilder sanitized = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            i += Character.charCount(codePoint);
            // Tab is a CONTROL character, so it is turned into a space here before the invisible
            // filter would drop it.
            if (codePoint == '\t') {
                sanitized.append(' ');
            } else if (isLineBreak(codePoint) || !isInvisible(codePoint)) {
                sanitized.appendCodePoint(codePoint);
            }
        }
        return sanitized.toString();
    }

    private static String trimBlank(String text) {
        int start = 0;
        int end = text.length();
        // Character.isWhitespace is false for no-break spaces, so those are not trimmed.
        while (start < end && isBlank(text.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean hasLineBreak(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isLineBreak(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(char value) {
        return Character.isWhitespace(value) || isLineBreak(value);
    }

    private static boolean isLineBreak(int value) {
        // '\n' through '\r' covers LF, VT, FF and CR; the others are NEL and the Unicode line and
        // paragraph separators.
        return (value >= '\n' && value <= '\r') || value == 0x0085
                || value == 0x2028 || value == 0x2029;
    }

    private static boolean isInvisible(int value) {
        int type = Character.getType(value);
        return type == Character.FORMAT || type == Character.CONTROL
                || type == Character.SURROGATE;
    }

    /**
     * Accepts only 1 to 128 printable ASCII characters with no spaces. Anything else discards the
     * whole id, so a logged id cannot break or pad the summary line.
     */
    private static String loggableId(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String text = (String) value;
        if (text.isEmpty() || text.length() > MAX_REQUEST_ID_LENGTH) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= ' ' || c >= 0x7f) {
                return null;
            }
        }
        return text;
    }

    /**
     * Allows letters, digits, '_', '.' and '-', from 1 to 64 characters. Any other code is kept
     * for matching but left out of the log.
     */
    private static boolean isLoggableCode(String code) {
        if (code.isEmpty() || code.length() > MAX_CODE_LENGTH) {
            return false;
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            boolean safe = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-';
            if (!safe) {
                return false;
            }
        }
        return true;
    }
}
