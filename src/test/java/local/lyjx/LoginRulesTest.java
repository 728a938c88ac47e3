package local.lyjx;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    private static String say(int status, String body) throws Exception {
        return LoginRejection.of(status, body == null ? null : new JSONObject(body)).describe();
    }

    @Test
    public void codesComeBeforeStatuses() throws Exception {
        assertEquals("账号或密码不正确。", say(400, "{\"code\":\"INVALID_CREDENTIALS\"}"));
        assertEquals("该账号已被停用，请联系客服。", say(401, "{\"code\":\"ACCOUNT_DISABLED\"}"));
        assertEquals("请输入正确的账号和密码。", say(500, "{\"code\":\"VALIDATION_ERROR\"}"));
        assertEquals("请输入正确的账号和密码。", say(401, "{\"code\":\"VALIDATION_ERROR\"}"));
    }

    @Test
    public void eachStatusHasItsSentence() throws Exception {
        assertEquals("请输入正确的账号和密码。", say(400, null));
        assertEquals("账号或密码不正确。", say(401, "{}"));
        assertEquals("登录服务未开启，请确认服务器地址后重试。", say(404, null));
        assertEquals("服务器暂不可用，请稍后再试。", say(503, null));
        assertEquals("账号验证未通过，请稍后再试。", say(200, "{\"code\":\"NO\"}"));
        assertEquals("登录服务暂时不可用，请稍后再试。", say(500, null));
    }

    @Test
    public void rateLimitNamesTheRetryMinutesWhenUsable() throws Exception {
        assertEquals("登录尝试过于频繁，请稍后再试。", say(429, null));
        assertEquals("登录尝试过于频繁，请 15 分钟后再试。", say(429, "{\"data\":{\"retryAfterMinutes\":15}}"));
        assertEquals("登录尝试过于频繁，请 3 分钟后再试。", say(200,
                "{\"code\":\"RATE_LIMITED\",\"retryAfterMinutes\":1441,\"data\":{\"retryAfterMinutes\":1.5},"
                        + "\"details\":{\"retryAfterMinutes\":3}}"));
    }

    @Test
    public void redirectsIgnoreTheBody() throws Exception {
        assertEquals("登录服务地址发生了跳转，请确认服务器地址后重试。",
                say(302, "{\"code\":\"RATE_LIMITED\",\"message\":\"moved\"}"));
    }

    @Test
    public void serverMessageIsShownOnlyWhenDisplayable() throws Exception {
        assertEquals("维护中 请稍候", say(503, "{\"message\":\" 维护中\\t请稍候\\u200b \"}"));
        assertEquals("服务器暂不可用，请稍后再试。", say(503, "{\"message\":\"a\\nb\"}"));
        assertEquals("服务器暂不可用，请稍后再试。", say(503, "{\"message\":\"" + "字".repeat(201) + "\"}"));
        assertEquals("服务器暂不可用，请稍后再试。", say(503, "{\"message\":42}"));
        assertEquals("字".repeat(200), say(503, "{\"message\":\"" + "字".repeat(200) + "\"}"));
        assertEquals("稍后（约 15 分钟后可再试）", say(429, "{\"message\":\"稍后\",\"retryAfterMinutes\":15}"));
        assertEquals("请 15 分钟后再试", say(429, "{\"message\":\"请 15 分钟后再试\",\"retryAfterMinutes\":15}"));
        assertEquals("第 150 次（约 15 分钟后可再试）", say(429, "{\"message\":\"第 150 次\",\"retryAfterMinutes\":15}"));
    }

    @Test
    public void summaryKeepsOnlySafeFields() throws Exception {
        assertEquals("status=401 code=INVALID_CREDENTIALS requestId=r-1", LoginRejection.of(401, new JSONObject(
                "{\"code\":\"INVALID_CREDENTIALS\",\"requestId\":\"r-1\",\"serverRequestId\":\"a b\"}")).summary());
        assertEquals("status=400", LoginRejection.of(400, new JSONObject("{\"code\":\"BAD CODE\"}")).summary());
    }

    @Test
    public void scriptLiteralEscapesAllButPlainAscii() {
        assertEquals("\"a b\\u0022\\u005c\\u000a\\u007f\\u4e2d\"", CocosLoginBridge.asciiStringLiteral("a b\"\\\n\u007f中"));
    }
}
