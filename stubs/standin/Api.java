/*
 * handle routes each request. Calls under /vpn-gateway/ go straight to gateway with no signature
 * check. Every other call must be a POST carrying mid and a sign that equals HttpUtils.createSign
 * over whichever SIGNED fields the form holds. An ACCESS_TOKEN cookie, when sent, swaps the mid's
 * user for the token's. user() creates a user on first lookup, and handle is synchronized, so the
 * handlers it reaches run one at a time on this instance. vpnRemain is not a plain read: it
 * charges the whole seconds a running session has used and moves sessionStart forward, so
 * vpnTaskFinish calls it before adding time. Replies are JSON with code and msg, built by ok or
 * fail.
 */
package standin;

import com.download.ytb.net.HttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static standin.StandInServer.obj;

/**
 * Stand-in for the app's own API server (the base URL BaseHttp reads from MMKV
 * "v2mate_debug_server_key"). Every call is a signed form POST; the signature is checked with
 * {@link HttpUtils#createSign} over the signed common fields, with "mid" as the key, and a bad one
 * is refused (HTTP 403). State is kept per device id (mid): coins, cash, a 7-day check-in cycle,
 * tasks, history, withdrawals (kept pending: nothing is paid out), invited friends and VPN time
 * (granted only by tasks and invites, spent while a session runs at the VPN gateway, see
 * {@link #gateway}). Sign-in is a plain stand-in: the
 * ID token's payload names the e-mail; access and refresh tokens are random and expire.
 */
final class Api {

    /** The fields BaseHttp.createSign puts into the map before signing. */
    static final List<String> SIGNED = Arrays.asList("device", "appver", "format", "sign_method",
            "sign_version", "signnonce", "timestamp", "version", "mid", "channel");

    static final String LATEST_VERSION = "1.0.5";
    static final int COIN_RATIO = 10;                  // coins per cash unit (a first check-in can be exchanged)
    static final int[] CHECKIN_COINS = {10, 20, 30, 40, 50, 60, 100};
    static final Map<String, Integer> COIN_TASKS = new LinkedHashMap<>();
    static final Map<String, Integer> VPN_TASKS = new LinkedHashMap<>();
    static final int INVITE_CASH = 5, INVITE_VPN_SECONDS = 3600;
    static final long TOKEN_SECONDS = 3600;
    static final Map<String, String> ONLINE_CONFIG = new LinkedHashMap<>();

    static {
        COIN_TASKS.put("notice", 50);
        COIN_TASKS.put("permission", 20);
        VPN_TASKS.put("newuser", 3600);   // once
        VPN_TASKS.put("share", 1800);     // once
        VPN_TASKS.put("checkin", 1800);   // daily
        ONLINE_CONFIG.put("dl_appswitchs", "1");
        ONLINE_CONFIG.put("dl_vpnswitchs", "1");
        ONLINE_CONFIG.put("dl_seswitchs", "1");
        ONLINE_CONFIG.put("dl_main_ytb_switchs", "1");
    }

    static final class Record {
        final long ctime;
        final int amount, category, state;
        final String desc;

        Record(long ctime, int amount, int category, String desc, int state) {
            this.ctime = ctime;
            this.amount = amount;
            this.category = category;
            this.desc = desc;
            this.state = state;
        }
    }

    static final class User {
        final String mid;
        String email;
        long coins, cash, inviteCash;
        long checkinStart = -1;                        // epoch day the 7-day cycle began
        final boolean[] checked = new boolean[7];
        final Map<String, Long> coinTasksDone = new HashMap<>();
        final Map<String, Long> vpnTasksDone = new HashMap<>();   // task -> epoch day
        final List<Record> history = new ArrayList<>();            // newest last
        final List<Record> withdrawals = new ArrayList<>();
        final List<String> friends = new ArrayList<>();
        String invitedBy;
        long vpnSeconds, vpnInviteSeconds, sessionStart = -1;
        String vpnSecret;

        User(String mid) {
            this.mid = mid;
        }
    }

    static final class Token {
        final String mid, email;
        final long expires;

        Token(String mid, String email, long expires) {
            this.mid = mid;
            this.email = email;
            this.expires = expires;
        }
    }

    final String base;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, String> vaultAccounts = new HashMap<>();   // e-mail -> vault password
    final List<String> resetMails = new ArrayList<>();           // e-mails a reset was "sent" to
    final Map<String, String[]> webSessions = new HashMap<>();   // web sign-in cookie SID -> {email, name}
    final List<String> searches = new ArrayList<>();             // queries asked on the results page
    private final SecureRandom random = new SecureRandom();

    Api(String base) {
        this.base = base;
    }

    boolean handles(String path) {
        return path.matches("/(cms|coin|user|wallet|act|reward|vpn|vpn-gateway)/.*");
    }

    synchronized StandInServer.Resp handle(StandInServer.Req req) {
        if (req.path.startsWith("/vpn-gateway/")) {
            return gateway(req.path.substring(13), req.param("user"), req.param("password"));
        }
        if (!"POST".equals(req.method)) {
            return fail(405, 405, "POST only");
        }
        String mid = req.form.get("mid");
        String sign = req.form.get("sign");
        Map<String, String> signed = new HashMap<>();
        for (String k : SIGNED) {
            if (req.form.containsKey(k)) signed.put(k, req.form.get(k));
        }
        if (mid == null || sign == null || !sign.equals(HttpUtils.createSign(signed, mid))) {
            return fail(403, 403, "bad sign");
        }
        User u = user(mid);
        String at = req.cookies.get("ACCESS_TOKEN");
        if (at != null) {
            Token t = accessTokens.get(at);
            if (t == null || t.expires < now()) return fail(401, 401, "access token invalid or expired");
            u = user(t.mid);
        }
        switch (req.path.substring(1)) {
            case "cms/key/mget": return onlineConfig(req);
            case "cms/app/upgrade": return upgrade(req);
            case "coin/checkin/status": return ok(checkinStatus(u));
            case "coin/checkin/check": return checkin(u, req.param("ctype"), req.param("seq"));
            case "coin/task/status": return taskStatus(u);
            case "coin/task/finish": return taskFinish(u, req.param("tasktype"));
            case "user/auth/reg": return register(req.param("email"), req.param("password"));
            case "user/auth/findpwd": return findPassword(req.param("email"));
            case "user/user/token": return token(u, req);
            case "wallet/wallet/drawinginfo": return drawingInfo(u);
            case "wallet/wallet/convert": return convert(u, req.param("coinNum"));
            case "wallet/wallet/cashout": return cashout(u, req.param("cashNum"));
            case "wallet/wallet/result": return withdrawalResult(u);
            case "coin/act/record": return records(u, req.param("pageno"), req.param("pagesize"));
            case "act/cash/getrewardlist": return rewardList();
            case "act/cash/getfriendlist": return friendList(u);
            case "act/cash/newandget": return ok(obj("total_moneynum", String.valueOf(u.inviteCash)));
            case "act/cash/getrank": return rank();
            case "act/common/activefriend": return activeFriend(u, req.param("share_id"));
            case "reward/reward/main": return rewardMain(u);
            case "vpn/task/index": return vpnTaskIndex(u);
            case "vpn/task/finish": return vpnTaskFinish(u, req.param("tasktype"));
            case "vpn/info/get": return vpnInfo(u);
            case "vpn/info/getremainseconds": return ok(obj("remain_seconds", String.valueOf(vpnRemain(u))));
            default: return fail(404, 404, "no such api: " + req.path);
        }
    }

    // ------------------------------------------------------------------ config and update

    private StandInServer.Resp onlineConfig(StandInServer.Req req) {
        Map<String, Object> data = new LinkedHashMap<>();
        String list = req.param("key_list");
        for (String k : (list == null ? "" : list).split(",")) {
            if (ONLINE_CONFIG.containsKey(k.trim())) data.put(k.trim(), ONLINE_CONFIG.get(k.trim()));
        }
        return ok(data);
    }

    private StandInServer.Resp upgrade(StandInServer.Req req) {
        String appver = req.param("appver");
        boolean older = compareVersions(appver == null ? "" : appver, LATEST_VERSION) < 0;
        return ok(obj("android", obj("dl_url", base + "file/app-release-" + LATEST_VERSION + ".apk",
                "new_version", older ? LATEST_VERSION : appver, "isnotice", older ? 1 : 0, "isforce", 0)));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0, q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int i = 0;
        while (i < s.length() && i < 12 && Character.isDigit(s.charAt(i))) i++;
        return i == 0 ? 0 : Long.parseLong(s.substring(0, i));
    }

    // ------------------------------------------------------------------ check-in (7 days) and tasks

    /** Starts a new cycle when none runs or the last one is over; returns today's index in it. */
    private int cycleDay(User u) {
        long today = today();
        if (u.checkinStart < 0 || today - u.checkinStart >= 7) {
            u.checkinStart = today;
            Arrays.fill(u.checked, false);
        }
        return (int) (today - u.checkinStart);
    }

    /** status: "1" checked in, "2" today (open), "3" missed (can be reissued), "0" still to come. */
    private Map<String, Object> checkinStatus(User u) {
        int day = cycleDay(u);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            String status = u.checked[i] ? "1" : i == day ? "2" : i < day ? "3" : "0";
            list.add(obj("seq", String.valueOf(i + 1), "title", "Day " + (i + 1),
                    "reward", String.valueOf(CHECKIN_COINS[i]), "rewardtype", "coin", "status", status));
        }
        return obj("list", list, "coins", u.coins);
    }

    /** ctype "checkin" checks in today's seq; "reissue" makes up a missed day of this cycle. */
    private StandInServer.Resp checkin(User u, String ctype, String seqText) {
        int day = cycleDay(u);
        int seq;
        try {
            seq = Integer.parseInt(seqText) - 1;
        } catch (Exception e) {
            return fail(200, 1, "bad seq");
        }
        if (seq < 0 || seq > 6) return fail(200, 1, "bad seq");
        if (u.checked[seq]) return fail(200, 2, "already checked in");
        if ("reissue".equals(ctype) ? seq >= day : seq != day) return fail(200, 3, "this day can't be checked in now");
        u.checked[seq] = true;
        addCoins(u, CHECKIN_COINS[seq], ("reissue".equals(ctype) ? "Check-in reissue day " : "Check-in day ") + (seq + 1));
        return ok(obj("seq", String.valueOf(seq + 1), "reward", String.valueOf(CHECKIN_COINS[seq]), "coins", u.coins));
    }

    private StandInServer.Resp taskStatus(User u) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> t : COIN_TASKS.entrySet()) {
            data.put(t.getKey(), obj("status", u.coinTasksDone.containsKey(t.getKey()) ? 1 : 0,
                    "quantity", t.getValue(), "rewardtype", 1));
        }
        return ok(data);
    }

    /** A coin task pays once. */
    private StandInServer.Resp taskFinish(User u, String type) {
        Integer coins = type == null ? null : COIN_TASKS.get(type);
        if (coins == null) return fail(200, 1, "no such task");
        if (u.coinTasksDone.containsKey(type)) return fail(200, 2, "task already finished");
        u.coinTasksDone.put(type, now());
        addCoins(u, coins, "Task " + type);
        return ok(obj("tasktype", type, "reward", coins, "coins", u.coins));
    }

    private void addCoins(User u, int coins, String desc) {
        u.coins += coins;
        u.history.add(new Record(now(), coins, 1, desc, 1));
    }

    private StandInServer.Resp rewardMain(User u) {
        List<Object> invite = new ArrayList<>();
        for (String f : u.friends) invite.add(obj("name", displayName(user(f))));
        return ok(obj("user", obj("score", u.coins, "money", u.cash),
                "banner", new ArrayList<>(), "box", new ArrayList<>(), "invite", invite));
    }

    // ------------------------------------------------------------------ accounts and sign-in

    private StandInServer.Resp register(String email, String password) {
        if (email == null || !email.contains("@")) return fail(200, 1, "bad email");
        vaultAccounts.put(email, password == null ? "" : password);
        return ok(obj("email", email));
    }

    /** The stand-in mails nothing; it records that a reset was asked for a known e-mail. */
    private StandInServer.Resp findPassword(String email) {
        if (email == null || !vaultAccounts.containsKey(email)) return fail(200, 1, "email not registered");
        resetMails.add(email);
        return ok(obj("email", email));
    }

    /** auth_code: Cookie ID_TOKEN=<JWT> names the e-mail; refresh_token: Cookie REFRESH_TOKEN. */
    private StandInServer.Resp token(User u, StandInServer.Req req) {
        String email;
        if ("refresh_token".equals(req.param("grant_type"))) {
            Token old = refreshTokens.remove(String.valueOf(req.cookies.get("REFRESH_TOKEN")));
            if (old == null) return fail(401, 401, "refresh token unknown");
            email = old.email;
        } else {
            try {
                String[] parts = String.valueOf(req.cookies.get("ID_TOKEN")).split("\\.");
                JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                email = payload.get("email").getAsString();
                if (payload.has("exp") && payload.get("exp").getAsLong() * 1000 < now()) {
                    return fail(401, 401, "id token expired");
                }
            } catch (Exception e) {
                return fail(401, 401, "id token unreadable");
            }
        }
        u.email = email;
        String access = randomHex(16), refresh = randomHex(16);
        accessTokens.put(access, new Token(u.mid, email, now() + TOKEN_SECONDS * 1000));
        refreshTokens.put(refresh, new Token(u.mid, email, Long.MAX_VALUE));
        Map<String, Object> body = obj("code", 0, "msg", "ok", "access_token", access,
                "refresh_token", refresh, "expires_in", TOKEN_SECONDS, "uid", email);
        return StandInServer.Resp.json(200, body);
    }

    // ------------------------------------------------------------------ wallet (pays nothing out)

    private StandInServer.Resp drawingInfo(User u) {
        Map<String, Object> coin = obj("num", u.coins, "ratio", COIN_RATIO);
        Map<String, Object> body = obj("code", 0, "msg", "ok",
                "data", obj("money", u.cash, "coin", coin, "pending", pendingCash(u)));
        return StandInServer.Resp.json(200, body);
    }

    private StandInServer.Resp convert(User u, String coinNum) {
        long n;
        try {
            n = Long.parseLong(coinNum);
        } catch (Exception e) {
            return fail(200, 1, "bad coinNum");
        }
        if (n <= 0 || n % COIN_RATIO != 0) return fail(200, 1, "coinNum must be a positive multiple of " + COIN_RATIO);
        boolean enough = n <= u.coins;
        if (enough) {
            u.coins -= n;
            u.cash += n / COIN_RATIO;
            u.history.add(new Record(now(), (int) -n, 2, "Exchanged for " + n / COIN_RATIO + " cash", 1));
        }
        return ok(obj("data", obj("bool", enough), "coins", u.coins, "money", u.cash));
    }

    /** The withdrawal is recorded as pending and the cash held; nothing is ever paid. */
    private StandInServer.Resp cashout(User u, String cashNum) {
        long n;
        try {
            n = Long.parseLong(cashNum);
        } catch (Exception e) {
            return fail(200, 1, "bad cashNum");
        }
        if (n <= 0) return fail(200, 1, "bad cashNum");
        boolean enough = n <= u.cash;
        if (enough) {
            u.cash -= n;
            Record w = new Record(now(), (int) n, 3, "Withdrawal", 0);
            u.withdrawals.add(w);
            u.history.add(w);
        }
        return ok(obj("data", obj("bool", enough), "money", u.cash));
    }

    private long pendingCash(User u) {
        long sum = 0;
        for (Record w : u.withdrawals) sum += w.amount;
        return sum;
    }

    private StandInServer.Resp withdrawalResult(User u) {
        if (u.withdrawals.isEmpty()) return fail(200, 1, "no withdrawal");
        Record w = u.withdrawals.get(u.withdrawals.size() - 1);
        return ok(obj("1", obj("title", "Withdrawal submitted", "subtitle", formatTime(w.ctime)),
                "2", obj("title", "Under review", "subtitle", "Amount " + w.amount),
                "3", obj("title", "Paid out", "subtitle", "Pending", "status", 1)));
    }

    private StandInServer.Resp records(User u, String pageno, String pagesize) {
        int page = parseInt(pageno, 1), size = parseInt(pagesize, 10);
        List<Record> all = new ArrayList<>(u.history);
        Collections.reverse(all);
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(all.size(), page * size); i++) {
            Record r = all.get(i);
            list.add(obj("ctime", r.ctime / 1000, "amount", r.amount, "category", r.category, "desc", r.desc, "state", r.state));
        }
        return ok(obj("list", list, "total", all.size()));
    }

    // ------------------------------------------------------------------ invites

    /** The invitee (this mid) activates the inviter's share id once; the inviter earns cash and VPN time. */
    private StandInServer.Resp activeFriend(User invitee, String shareId) {
        User inviter = shareId == null ? null : users.get(shareId);
        if (inviter == null) return fail(200, 1, "unknown share id");
        if (inviter == invitee) return fail(200, 2, "can't invite yourself");
        if (invitee.invitedBy != null) return fail(200, 3, "already invited");
        invitee.invitedBy = inviter.mid;
        inviter.friends.add(invitee.mid);
        inviter.cash += INVITE_CASH;
        inviter.inviteCash += INVITE_CASH;
        inviter.history.add(new Record(now(), INVITE_CASH, 4, "Friend invited", 1));
        inviter.vpnSeconds += INVITE_VPN_SECONDS;
        inviter.vpnInviteSeconds += INVITE_VPN_SECONDS;
        return ok(obj("friends", inviter.friends.size()));
    }

    private StandInServer.Resp friendList(User u) {
        List<Object> list = new ArrayList<>();
        for (String f : u.friends) {
            list.add(obj("thumb", base + "avatar/" + f + ".png", "name", displayName(user(f)), "add_moneynum", String.valueOf(INVITE_CASH)));
        }
        return ok(obj("list", list));
    }

    private List<User> byInviteCash() {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.inviteCash > 0) list.add(u);
        list.sort((a, b) -> Long.compare(b.inviteCash, a.inviteCash));
        return list;
    }

    private StandInServer.Resp rewardList() {
        List<Object> list = new ArrayList<>();
        for (User u : byInviteCash()) {
            list.add(obj("thumb", base + "avatar/" + u.mid + ".png", "name", displayName(u), "real_moneynum", String.valueOf(u.inviteCash)));
        }
        return ok(obj("list", list));
    }

    private StandInServer.Resp rank() {
        List<Object> list = new ArrayList<>();
        int rank = 1;
        for (User u : byInviteCash()) {
            list.add(obj("thumb", base + "avatar/" + u.mid + ".png", "name", displayName(u), "rank", rank++,
                    "real_moneynum", String.valueOf(u.inviteCash)));
        }
        return ok(obj("list", list));
    }

    // ------------------------------------------------------------------ VPN time (quota in force)

    /** Seconds left: the balance, less the time a running session has used. */
    private long vpnRemain(User u) {
        if (u.sessionStart >= 0) {
            long used = (now() - u.sessionStart) / 1000;
            u.sessionStart += used * 1000;
            u.vpnSeconds = Math.max(0, u.vpnSeconds - used);
            if (u.vpnSeconds == 0) u.sessionStart = -1;
        }
        return u.vpnSeconds;
    }

    private StandInServer.Resp vpnTaskIndex(User u) {
        long remain = vpnRemain(u);
        long invite = Math.min(u.vpnInviteSeconds, remain);
        List<Object> tasks = new ArrayList<>();
        for (Map.Entry<String, Integer> t : VPN_TASKS.entrySet()) {
            tasks.add(obj("tasktype", t.getKey(), "title", vpnTaskTitle(t.getKey()),
                    "sub_title", "+" + t.getValue() / 60 + " min", "status", vpnTaskDone(u, t.getKey()) ? "1" : "0"));
        }
        return ok(obj("share_url", base + "vpn.share?id=" + u.mid, "time_total", String.valueOf(remain),
                "time_invite", String.valueOf(invite), "time_today", String.valueOf(remain - invite),
                "friends", String.valueOf(u.friends.size()), "task", tasks));
    }

    private static String vpnTaskTitle(String type) {
        return "newuser".equals(type) ? "New user reward" : "share".equals(type) ? "First-time sharing" : "Daily check-in";
    }

    /** "checkin" is daily; the others count once. */
    private boolean vpnTaskDone(User u, String type) {
        Long day = u.vpnTasksDone.get(type);
        return day != null && (!"checkin".equals(type) || day == today());
    }

    private StandInServer.Resp vpnTaskFinish(User u, String type) {
        Integer seconds = type == null ? null : VPN_TASKS.get(type);
        if (seconds == null) return fail(200, 1, "no such task");
        if (vpnTaskDone(u, type)) return fail(200, 2, "task already claimed");
        vpnRemain(u);
        u.vpnTasksDone.put(type, today());
        u.vpnSeconds += seconds;
        return ok(obj("remain_seconds", String.valueOf(u.vpnSeconds)));
    }

    /**
     * The server list, refused without time left. Every listed server is this stand-in itself
     * (host 127.0.0.1, "sort" = its port, which VpnManager uses as the port), where a VPN client
     * stand-in reaches the gateway below with the eapuser/eappasswd given here.
     */
    private StandInServer.Resp vpnInfo(User u) {
        if (vpnRemain(u) <= 0) return fail(200, 2, "no VPN time left");
        if (u.vpnSecret == null) u.vpnSecret = randomHex(8);
        String port = base.replaceAll(".*:(\\d+)/$", "$1");
        int sessions = 0;
        for (User x : users.values()) if (x.sessionStart >= 0) sessions++;
        List<Object> servers = new ArrayList<>();
        String[][] list = {{"Frankfurt", "DE"}, {"Singapore", "SG"}, {"Virginia", "US"}};
        for (String[] s : list) {
            servers.add(obj("city", s[0], "host_ip", "127.0.0.1", "server_load", String.valueOf(Math.min(100, sessions * 10)),
                    "sort", port, "country", s[1], "service_type", "ikev2"));
        }
        return ok(obj("map", obj("account", u.mid, "passwd", u.vpnSecret, "eapuser", "eap-" + u.mid, "eappasswd", u.vpnSecret),
                "serlist", servers));
    }

    /**
     * The VPN gateway's accounting: "connect" (user, password from vpn/info/get) starts the
     * user's session, refused when no time is left; "disconnect" ends it. The time a session runs
     * is taken off the balance.
     */
    private StandInServer.Resp gateway(String action, String eapUser, String password) {
        User u = null;
        for (User x : users.values()) {
            if (("eap-" + x.mid).equals(eapUser) && x.vpnSecret != null && x.vpnSecret.equals(password)) u = x;
        }
        if (u == null) return fail(401, 401, "bad VPN credentials");
        long remain = vpnRemain(u);
        if ("connect".equals(action)) {
            if (remain <= 0) return fail(403, 2, "no VPN time left");
            if (u.sessionStart < 0) u.sessionStart = now();
        } else if ("disconnect".equals(action)) {
            u.sessionStart = -1;
        } else {
            return fail(404, 404, "no such gateway call");
        }
        return ok(obj("remain_seconds", String.valueOf(remain), "connected", u.sessionStart >= 0));
    }

    // ------------------------------------------------------------------ helpers

    User user(String mid) {
        User u = users.get(mid);
        if (u == null) {
            u = new User(mid);
            users.put(mid, u);
        }
        return u;
    }

    private static String displayName(User u) {
        if (u.email != null) {
            int at = u.email.indexOf('@');
            String name = at > 0 ? u.email.substring(0, at) : u.email;
            return name.length() <= 2 ? name + "***" : name.substring(0, 2) + "***";
        }
        return "user-" + (u.mid.length() > 4 ? u.mid.substring(0, 4) : u.mid);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long today() {
        return Math.floorDiv(now() + TimeZone.getDefault().getOffset(now()), 86400000L);
    }

    private static String formatTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(ms));
    }

    private static StandInServer.Resp ok(Object data) {
        return StandInServer.Resp.json(200, obj("code", 0, "msg", "ok", "data", data));
    }

    private static StandInServer.Resp fail(int status, int code, String msg) {
        return StandInServer.Resp.json(status, obj("code", code, "msg", msg));
    }
}
