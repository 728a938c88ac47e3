/*
 * Carries out one app-login attempt: Request.execute opens an HttpURLConnection to the configured
 * URL, POSTs the JSON credentials from requestBody, reads a size-capped response and has grant
 * validate the envelope. Every failure is turned into a Failure whose message is one of the fixed
 * texts below or a LoginRejection description. abort may be called from another thread; once it
 * has, I/O errors are reported with ATTEMPT_TIMED_OUT. The body bytes are zeroed once execute
 * returns or throws.
 */
package local.lyjx;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocalAuth posts the credentials to appLoginUrl and extracts the
 * authorization code and account id from the response.
 */
final class LocalAuth {
    private static final String TAG = "LyjxBoxLogin";
    /**
     * Applied separately to connect and to each read, so a whole attempt can take longer than
     * this.
     */
    private static final int REQUEST_TIMEOUT_MS = 20_000;
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private static final int MAX_ERROR_BYTES = 16 * 1024;
    private static final int MAX_AUTHORIZE_CODE_LENGTH = 4 * 1024;
    private static final int MAX_ACCOUNT_ID_LENGTH = 128;
    /**
     * Package-visible limit; no code here reads it.
     */
    static final int MAX_CREDENTIAL_LENGTH = 64;
    /**
     * Fixed user-facing Failure messages: REQUEST_TIMED_OUT for a socket timeout without abort,
     * UNREACHABLE for open or other I/O failure, UNREADABLE for unparsable JSON, INCOMPLETE for
     * missing grant fields, ATTEMPT_TIMED_OUT once aborted.
     */
    private static final String REQUEST_TIMED_OUT =
            "\u8fde\u63a5\u767b\u5f55\u670d\u52a1\u5668\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002";
    private static final String UNREACHABLE =
            "\u65e0\u6cd5\u8fde\u63a5\u767b\u5f55\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002";
    private static final String UNREADABLE =
            "\u767b\u5f55\u670d\u52a1\u8fd4\u56de\u4e86\u65e0\u6cd5\u8bc6\u522b\u7684\u7ed3\u679c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002";
    private static final String INCOMPLETE =
            "\u767b\u5f55\u7ed3\u679c\u4e0d\u5b8c\u6574\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002";
    static final String ATTEMPT_TIMED_OUT =
            "\u767b\u5f55\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002";

    private LocalAuth() {
    }

    /**
     * The caller receives a fresh byte array; a Request built from it zeroes it after use.
     */
    static byte[] requestBody(String identifier, String password) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("identifier", identifier);
        body.put("password", password);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * grant only builds this with two non-null, non-empty strings.
     */
    static final class Grant {
        final String authorizeCode;
        final String accountId;

        Grant(String authorizeCode, String accountId) {
            this.authorizeCode = authorizeCode;
            this.accountId = accountId;
        }
    }

    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    /**
     * A LocalAuth.Request is the one-shot owner of an app-login attempt. Abort
     * wipes the byte-array body immediately and closes the currently published
     * connection if request execution has progressed far enough to create one.
     */
    static final class Request {
        private final String url;
        private final byte[] body;
        /**
         * Volatile so an abort on another thread sees the connection that send publishes.
         */
        private volatile HttpURLConnection connection;
        private volatile boolean aborted;

        Request(LoginConfig config, byte[] body) {
            this.url = config.appLoginUrl();
            this.body = body;
        }

        /**
         * Because the body is wiped in every case, a Request serves one attempt; a second execute
         * would send zero bytes.
         */
        Grant execute() throws Failure {
            try {
                return send();
            } finally {
                Arrays.fill(body, (byte) 0);
            }
        }

        /**
         * If abort runs before send publishes the connection, the aborted flag read in send stops
         * the exchange instead.
         */
        void abort() {
            aborted = true;
            Arrays.fill(body, (byte) 0);
            final HttpURLConnection connection = this.connection;
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (RuntimeException e) {
                    logFailure("abort", e);
                }
            }
        }

        private Grant send() throws Failure {
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
            } catch (IOException e) {
                logFailure("open", e);
                throw new Failure(UNREACHABLE);
            }
            // Publishing before reading aborted means that either abort sees this connection or
            // send sees the flag.
            this.connection = connection;
            try {
                if (aborted) throw new Failure(ATTEMPT_TIMED_OUT);
                return exchange(connection);
            } catch (SocketTimeoutException e) {
                logFailure("exchange", e);
                throw new Failure(aborted ? ATTEMPT_TIMED_OUT : REQUEST_TIMED_OUT);
            } catch (IOException e) {
                logFailure("exchange", e);
                throw new Failure(aborted ? ATTEMPT_TIMED_OUT : UNREACHABLE);
            } catch (JSONException e) {
                logFailure("parse", e);
                throw new Failure(UNREADABLE);
            } finally {
                // Runs on every exit, even when abort has already disconnected.
                connection.disconnect();
            }
        }

        private Grant exchange(HttpURLConnection connection)
                throws IOException, JSONException, Failure {
            // Redirects are not followed, so a 3xx status goes down the rejection path.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setDoOutput(true);

            // Closing the stream finishes the body before getResponseCode reads the status.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            Log.i(TAG, "app-login status " + status);
            // Any status but 200, including other 2xx codes, is a rejection; the error body may be
            // null.
            if (status != HttpURLConnection.HTTP_OK) {
                throw refused(LoginRejection.of(status, errorBody(connection)));
            }
            JSONObject envelope;
            try (InputStream input = connection.getInputStream()) {
                // An oversized body raises IOException, mapped to UNREACHABLE; a non-object body
                // raises JSONException, mapped to UNREADABLE.
                String text = new String(readBounded(input, MAX_RESPONSE_BYTES),
                        StandardCharsets.UTF_8);
                envelope = new JSONObject(text);
            }
            return grant(envelope);
        }
    }

    private static Grant grant(JSONObject envelope) throws Failure {
        // code must be exactly the string OK; a number or other case is a rejection.
        if (!"OK".equals(envelope.opt("code"))) {
            throw refused(LoginRejection.of(HttpURLConnection.HTTP_OK, envelope));
        }
        JSONObject data = envelope.optJSONObject("data");
        // A missing or non-object data leaves both values null and leads to INCOMPLETE.
        String authorizeCode = data == null ? null
                : boundedText(data.opt("authorizeCode"), MAX_AUTHORIZE_CODE_LENGTH);
        String accountId = data == null ? null
                : accountId(data.opt("accountId"));
        if (authorizeCode == null || accountId == null) {
            LoginRejection rejection = LoginRejection.of(HttpURLConnection.HTTP_OK, envelope);
            Log.w(TAG, "app-login incomplete " + rejection.summary());
            throw new Failure(INCOMPLETE);
        }
        return new Grant(authorizeCode, accountId);
    }

    private static Failure refused(LoginRejection rejection) {
        Log.w(TAG, "app-login refused " + rejection.summary());
        return new Failure(rejection.describe());
    }

    /**
     * Accepts only a String of length 1 to maxLength; anything else gives null.
     */
    private static String boundedText(Object value, int maxLength) {
        if (!(value instanceof String)) return null;
        String text = (String) value;
        if (text.length() == 0 || text.length() > maxLength) return null;
        return text;
    }

    private static String accountId(Object value) {
        // A positive Integer or Long becomes its decimal text, 42 giving "42"; zero or negative
        // gives null, and any other non-String, such as a Double, also ends as null.
        if (value instanceof Integer || value instanceof Long) {
            long number = ((Number) value).longValue();
            return number > 0 ? String.valueOf(number) : null;
        }
        return boundedText(value, MAX_ACCOUNT_ID_LENGTH);
    }

    /**
     * Best effort: a missing stream, a read over 16 KiB or bad JSON all give null.
     */
    private static JSONObject errorBody(HttpURLConnection connection) {
        InputStream error = connection.getErrorStream();
        if (error == null) return null;
        try (InputStream input = error) {
            return new JSONObject(new String(
                    readBounded(input, MAX_ERROR_BYTES), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The check before writing keeps output within maxBytes: a body of exactly maxBytes
            // passes, and any further byte throws.
            if (output.size() + count > maxBytes) throw new IOException("response too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static void logFailure(String stage, Exception exception) {
        // Only the exception's class name is logged, never its message.
        Log.w(TAG, "app-login " + stage + " failed: " + exception.getClass().getSimpleName());
    }
}
