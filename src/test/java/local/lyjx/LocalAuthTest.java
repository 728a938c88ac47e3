/*
 * Runs LocalAuth.Request against an in-process HTTP server bound where LoginConfig points,
 * answering each request with whatever status and body the test last set. The tests check which
 * answers become a Grant and which become a Failure, and with what user-facing message. They also
 * check that the answer body is capped at one mebibyte.
 */
package local.lyjx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import gamebox.AppLoginServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocalAuth against a server of the test's own at the configured address, giving set answers. */
@RunWith(RobolectricTestRunner.class)
public class LocalAuthTest {
    private HttpServer server;
    /**
     * These are set on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int status;
    private volatile byte[] answer;

    @Before
    public void startServer() throws Exception {
        // Binds to loopback on the port that AppLoginServer reports as configured, so the address
        // from LoginConfig reaches this server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                AppLoginServer.configuredPort()), 0);
        server.createContext("/", exchange -> {
            // Drains the request body before answering.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Every request carries the same demo credentials; only the server's answer changes between
     * calls.
     */
    private LocalAuth.Grant send(int status, String answer) throws Exception {
        this.status = status;
        this.answer = answer.getBytes(StandardCharsets.UTF_8);
        return new LocalAuth.Request(LoginConfig.load(RuntimeEnvironment.getApplication()),
                LocalAuth.requestBody("demo", "secret")).execute();
    }

    /**
     * Returns the Failure's message, and fails the test if the answer was accepted as a grant.
     */
    private String refusal(int status, String answer) throws Exception {
        try {
            send(status, answer);
        } catch (LocalAuth.Failure failure) {
            return failure.getMessage();
        }
        fail("granted");
        return null;
    }

    private static String ok(String data) {
        return "{\"code\":\"OK\",\"data\":" + data + "}";
    }

    @Test
    public void grantNeedsOkAndBothFields() throws Exception {
        LocalAuth.Grant grant = send(200, ok("{\"authorizeCode\":\"c\",\"accountId\":42}"));
        assertEquals("c", grant.authorizeCode);
        assertEquals("42", grant.accountId);
        // The code comparison is case-sensitive: lower-case "ok" is treated as a refusal, not as a
        // grant.
        assertEquals("账号验证未通过，请稍后再试。", refusal(200, "{\"code\":\"ok\",\"data\":{}}"));
        assertEquals("登录结果不完整，请稍后再试。", refusal(200, "{\"code\":\"OK\"}"));
        // An accountId of 0 or 4.2, or an empty authorizeCode, counts as incomplete; a whole
        // number such as 42 is turned into the string "42".
        assertEquals("登录结果不完整，请稍后再试。", refusal(200, ok("{\"authorizeCode\":\"c\",\"accountId\":0}")));
        assertEquals("登录结果不完整，请稍后再试。", refusal(200, ok("{\"authorizeCode\":\"c\",\"accountId\":4.2}")));
        assertEquals("登录结果不完整，请稍后再试。", refusal(200, ok("{\"authorizeCode\":\"\",\"accountId\":\"x\"}")));
        assertEquals("登录服务返回了无法识别的结果，请稍后再试。", refusal(200, "<html>"));
    }

    @Test
    public void answerIsReadUpToOneMebibyte() throws Exception {
        String grant = ok("{\"authorizeCode\":\"c\",\"accountId\":\"a\"}");
        // Pads the answer with ASCII spaces to exactly 1024 * 1024 bytes, so one extra byte goes
        // past the limit and is reported like a connection failure.
        String padded = grant + " ".repeat(1024 * 1024 - grant.length());
        assertEquals("a", send(200, padded).accountId);
        assertEquals("无法连接登录服务器，请检查网络后重试。", refusal(200, padded + " "));
    }

    @Test
    public void anyOtherStatusIsARefusal() throws Exception {
        assertEquals("登录尝试过于频繁，请 5 分钟后再试。",
                refusal(429, "{\"code\":\"RATE_LIMITED\",\"retryAfterMinutes\":5}"));
        assertEquals("登录服务地址发生了跳转，请确认服务器地址后重试。", refusal(302, ""));
        // A 201 status is refused even when the body is a complete grant.
        assertEquals("登录服务暂时不可用，请稍后再试。", refusal(201, ok("{\"authorizeCode\":\"c\",\"accountId\":1}")));
    }
}
