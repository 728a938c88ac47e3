package gamebox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's app-login service. It listens on loopback at the port that
 * src/main/assets/lyjx-login.json names and answers POST /api/v1/gamebox/app-login from the
 * accounts it is given, each as name:password:accountId.
 */
public final class AppLoginServer {
    static final String CONFIG = "src/main/assets/lyjx-login.json";
    static final String PATH = "/api/v1/gamebox/app-login";

    private final Map<String, String[]> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private AppLoginServer(String... given) throws Exception {
        for (String account : given) {
            String[] parts = account.split(":", 3);
            if (parts.length != 3) throw new IllegalArgumentException("want name:password:accountId, got " + account);
            accounts.put(parts[0], new String[]{parts[1], parts[2]});
        }
        // Binds only the loopback address, at the port read from the config under the working
        // directory; an apiBase without an explicit port gives -1 and creating the address throws.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), configuredPort()), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    /** Starts listening; stop() ends it. */
    public static AppLoginServer start(String... accounts) throws Exception {
        return new AppLoginServer(accounts);
    }

    public void stop() {
        server.stop(0);
    }

    /** The port of the apiBase in lyjx-login.json. */
    public static int configuredPort() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(CONFIG)), StandardCharsets.UTF_8);
        return new URL(new JSONObject(config).getString("apiBase")).getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (HttpExchange closing = exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, new JSONObject().put("code", "NOT_FOUND"));
                return;
            }
            String identifier;
            String password;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                identifier = body.getString("identifier");
                password = body.getString("password");
            } catch (JSONException e) {
                reply(exchange, 400, new JSONObject().put("code", "VALIDATION_ERROR"));
                return;
            }
            String[] account = accounts.get(identifier);
            // An unknown name and a wrong password get the same 401 reply.
            if (account == null || !account[0].equals(password)) {
                reply(exchange, 401, new JSONObject().put("code", "INVALID_CREDENTIALS"));
                return;
            }
            // Sixteen random bytes make a 32-character lowercase hex code that is not kept, so
            // nothing here checks it later.
            byte[] code = new byte[16];
            random.nextBytes(code);
            StringBuilder authorizeCode = new StringBuilder();
            for (byte b : code) authorizeCode.append(String.format("%02x", b));
            reply(exchange, 200, new JSONObject().put("code", "OK").put("data", new JSONObject()
                    .put("authorizeCode", authorizeCode.toString()).put("accountId", account[1])));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("app-login stand-in on 127.0.0.1:" + configuredPort() + PATH + " with " + args.length + " account(s)");
    }
}
