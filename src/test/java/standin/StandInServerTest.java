/*
 * Runs StandInServer for each test and posts forms to it. signed builds the common fields plus a
 * sign from HttpUtils.createSign, keyed by mid. post URL-encodes the form and returns the status
 * and the parsed JSON body. One test shows that a field changed after signing is refused with 403.
 * The other walks a daily check-in from status to check to the wallet, and back to status.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.download.ytb.net.HttpUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    private String base;

    @Before
    public void start() {
        // The paths below are appended to this base with no separator.
        base = StandInServer.start();
    }

    @After
    public void stop() {
        StandInServer.stop();
    }

    /** The common fields as BaseHttp builds them, signed through HttpUtils with mid as the key. */
    private static Map<String, String> signed(String mid) {
        Map<String, String> m = new HashMap<>();
        m.put("device", "1");
        m.put("appver", "1.0.0");
        m.put("format", "JSON");
        m.put("sign_method", "SHA256");
        m.put("sign_version", "1.0.0");
        // The current time with a fixed suffix gives each request its own nonce.
        m.put("signnonce", System.currentTimeMillis() + "42");
        m.put("timestamp", "2026-12-16 11:00:00");
        m.put("version", "20200316");
        m.put("mid", mid);
        m.put("channel", "gp");
        // The sign covers only the fields put so far; lang and timezone are added after it.
        m.put("sign", HttpUtils.createSign(m, mid));
        m.put("lang", "en");
        m.put("timezone", "UTC");
        return m;
    }

    private Object[] post(String path, Map<String, String> form) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // At 400 and above the body is in the error stream, which is where the 403 JSON is read
        // from.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end and, with a non-empty buffer, never 0, so the loop stops only
        // at the end.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new Object[]{status, JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject()};
    }

    @Test
    public void signatureIsCheckedAndATamperedRequestRefused() throws Exception {
        Map<String, String> good = signed("device-a");
        assertEquals(200, post("coin/checkin/status", good)[0]);

        Map<String, String> tampered = signed("device-a");
        // mid is both a signed field and the key, so changing it after signing makes the sign fail
        // to match.
        tampered.put("mid", "device-b");
        Object[] r = post("coin/checkin/status", tampered);
        assertEquals(403, r[0]);
        assertEquals(403, ((JsonObject) r[1]).get("code").getAsInt());
    }

    @Test
    public void checkInTodayEarnsItsCoinsOnce() throws Exception {
        JsonArray days = ((JsonObject) post("coin/checkin/status", signed("device-c"))[1])
                .getAsJsonObject("data").getAsJsonArray("list");
        String seq = null, reward = null;
        for (JsonElement d : days) {
            // The loop keeps the last day with status "2", and for a new device that is expected
            // to be seq 1.
            if ("2".equals(d.getAsJsonObject().get("status").getAsString())) {
                seq = d.getAsJsonObject().get("seq").getAsString();
                reward = d.getAsJsonObject().get("reward").getAsString();
            }
        }
        assertEquals("1", seq);

        Map<String, String> check = signed("device-c");
        check.put("ctype", "checkin");
        check.put("seq", seq);
        assertEquals(0, ((JsonObject) post("coin/checkin/check", check)[1]).get("code").getAsInt());
        JsonObject info = (JsonObject) post("wallet/wallet/drawinginfo", signed("device-c"))[1];
        // The wallet's coin count must equal that day's reward, as a new device starts with no
        // other coins.
        assertEquals(Integer.parseInt(reward), info.getAsJsonObject("data").getAsJsonObject("coin").get("num").getAsInt());

        Map<String, String> again = signed("device-c");
        again.put("ctype", "checkin");
        again.put("seq", seq);
        // A second check of the same seq must give a non-zero code, and day 1 then reads status
        // "1".
        assertTrue(((JsonObject) post("coin/checkin/check", again)[1]).get("code").getAsInt() != 0);
        JsonObject day1 = ((JsonObject) post("coin/checkin/status", signed("device-c"))[1])
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("1", day1.get("status").getAsString());
    }
}
