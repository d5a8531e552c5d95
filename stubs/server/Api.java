/*
 * Stand-in for the app's backend server, which can't be had: the endpoints of FiccServer. Each
 * reply is computed from the Store and the request's params; JSON keys are the field names of the
 * app's model classes (com.allaren.ficc.model). The "token" header names the current user; an
 * endpoint that acts for the user takes the user from the token (uid/fuid/callerid params that
 * name "me" are not trusted) and answers code "401" to a missing, unknown or anonymous token.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import server.FiccServer.ApiError;
import server.FiccServer.Req;
import server.Store.Activity;
import server.Store.Card;
import server.Store.Category;
import server.Store.Comment;
import server.Store.Fav;
import server.Store.Feed;
import server.Store.Follow;
import server.Store.Need;
import server.Store.User;

/**
 * Serves the app's backend endpoints from the in-memory Store alone. The constructor registers one
 * handler per "METHOD path" key, and call looks the handler up and runs it. Handlers read and
 * change the shared Store directly, and no outside service is contacted. Text messages, WeChat
 * sign-in and object storage are handled locally or refused, unlike a live backend that would
 * reach those services.
 */
final class Api {

    static final class NotFound extends RuntimeException {
    }

    private interface Handler {
        Object run(Req r);
    }

    private static final int FEED_PAGE = 10;        // cursor pages of /feeds and /feed/event
    private static final int EMBEDDED_COMMENTS = 2; // comments sent inside a feed (CommentListModel.show_nums)
    private static final long SMS_VALID = 10 * 60 * 1000L;
    private static final long ASK_AGAIN = 7 * 86400 * 1000L;

    private final Store s;
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];

    Api(Store store) {
        s = store;
        random.nextBytes(secret);
        users();
        follows();
        cards();
        needs();
        feeds();
        activities();
        misc();
    }

    Object call(Req r) {
        Handler h = routes.get(r.method + " " + r.path);
        if (h == null) {
            throw new NotFound();
        }
        return h.run(r);
    }

    private void on(String route, Handler h) {
        routes.put(route, h);
    }

    // ---- helpers ----

    private static ApiError fail(String msg) {
        return new ApiError("1", msg);
    }

    /** The token's account user, or null (no token, unknown token, anonymous). */
    private User member(Req r) {
        User u = s.userByToken(r.token);
        return u == null || u.anonymous ? null : u;
    }

    private User account(Req r) {
        User u = member(r);
        if (u == null) {
            throw new ApiError("401", "请先登录");
        }
        return u;
    }

    private User user(String id) {
        User u = s.user(id);
        if (u == null || u.anonymous) {
            throw fail("用户不存在");
        }
        return u;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** start/length paging: {recordsTotal, recordsFiltered, data}. */
    private static Map<String, Object> page(List<?> all, Req r, int defLength) {
        int start = Math.max(0, r.num("start", 0));
        int length = Math.max(0, r.num("length", defLength));
        int from = Math.min(start, all.size());
        int to = Math.min(all.size(), from + length);
        return obj("recordsTotal", all.size(), "recordsFiltered", all.size(),
                "data", new ArrayList<>(all.subList(from, to)));
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    private static int toInt(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static boolean sameDay(long a, long b) {
        ZoneId z = ZoneId.systemDefault();
        return LocalDate.ofInstant(Instant.ofEpochMilli(a), z).equals(LocalDate.ofInstant(Instant.ofEpochMilli(b), z));
    }

    private static boolean contains(String text, String kw) {
        return text != null && text.toLowerCase().contains(kw.toLowerCase());
    }

    private String hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Verified users (2; 5 = verified, new card in review). */
    private List<User> verified() {
        List<User> list = new ArrayList<>();
        for (User u : s.users) {
            if (!u.anonymous && (u.status == 2 || u.status == 5)) {
                list.add(u);
            }
        }
        return list;
    }

    // ---- users and login ----

    private String login(User u) {
        String token = randomHex(16);
        s.tokens.put(token, u.id);
        return token;
    }

    private List<String> userIds() {
        List<String> ids = new ArrayList<>();
        for (User u : s.users) {
            ids.add(u.id);
        }
        return ids;
    }

    /** UserModel of the user himself: with IM password and token. */
    private Map<String, Object> own(User u, String token) {
        Map<String, Object> m = publicUser(u);
        m.put("nickname", u.nickname);
        m.put("account", u.account);
        m.put("mobile", u.mobile);
        m.put("city", u.city);
        m.put("info", u.info);
        m.put("auth_type", u.auth_type);
        m.put("type", u.anonymous ? 0 : 1);
        m.put("token", token);
        m.put("huanxin_id", "user" + u.id);
        m.put("huanxin_pwd", u.huanxin_pwd);
        return m;
    }

    /** UserModel as others may see it. */
    private Map<String, Object> publicUser(User u) {
        return obj("id", u.id, "name", u.name, "status", u.status, "headimg", u.headimg, "title", u.title,
                "company_full", u.company_full, "company_short", u.company_short,
                "department_full", u.department_full, "huanxin_id", "user" + u.id);
    }

    /** cardstatus of other as seen by viewer: "1" exchanged, "0" viewer asked, "3" other asked, "2" refused, "-1" none. */
    private String cardStatus(User viewer, User other) {
        if (viewer == null || viewer.id.equals(other.id)) {
            return "-1";
        }
        if (s.exchanged(viewer, other)) {
            return "1";
        }
        Card mine = s.lastCard(viewer, other);
        Card theirs = s.lastCard(other, viewer);
        if (mine != null && mine.rstatus == 0) {
            return "0";
        }
        if (theirs != null && theirs.rstatus == 0) {
            return "3";
        }
        return mine != null || theirs != null ? "2" : "-1";
    }

    private void users() {
        on("GET /loginanonymous", r -> {
            if (r.deviceid.isEmpty()) {
                throw fail("缺少设备号");
            }
            User u = s.user(s.devices.get(r.deviceid));
            if (u == null) {
                u = new User();
                u.id = Store.nextId(userIds());
                u.name = "游客";
                u.nickname = "游客";
                u.anonymous = true;
                u.deviceid = r.deviceid;
                u.huanxin_pwd = randomHex(6);
                Store.blankNulls(u);
                s.users.add(u);
                s.devices.put(r.deviceid, u.id);
            }
            return own(u, login(u));
        });
        on("GET /sms/mt", r -> {
            String phone = r.need("phone");
            if (!phone.matches("1\\d{10}")) {
                throw fail("手机号格式不正确");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            s.sms.put(phone, new String[]{code, String.valueOf(now()), "0"});
            // The code is only printed to the server's standard output and no text message is
            // sent, unlike a real SMS endpoint, which delivers the code to the phone; whoever
            // signs in has to read it from the server console.
            System.out.println("SMS " + phone + " " + code);
            return null;
        });
        on("GET /registerphone", r -> {
            String phone = r.need("phone");
            String code = r.need("code");
            String[] sms = s.sms.get(phone);
            if (sms == null || !sms[0].equals(code) || "1".equals(sms[2])) {
                throw fail("验证码错误");
            }
            if (now() - Long.parseLong(sms[1]) > SMS_VALID) {
                throw fail("验证码已过期，请重新获取");
            }
            sms[2] = "1";
            User u = s.userByMobile(phone);
            if (u == null) {
                u = new User();
                u.id = Store.nextId(userIds());
                u.name = "用户" + phone.substring(phone.length() - 4);
                u.nickname = u.name;
                u.mobile = phone;
                u.account = phone;
                u.huanxin_pwd = randomHex(6);
                u.catsTime = now();
                Store.blankNulls(u);
                s.users.add(u);
            }
            return own(u, login(u));
        });
        on("GET /loginwx", r -> {
            // WeChat sign-in always fails here. A one-time code from the WeChat SDK stub is never
            // exchanged, unlike a real WeChat login, where the backend trades the code with WeChat
            // for the user's identity. Sign-in by phone number is the only way to get an account
            // token.
            throw fail("微信登录暂不可用，请使用手机号登录");
        });
        on("GET /bindwx", r -> {
            throw fail("微信绑定暂不可用");
        });
        on("GET /loginbyid", r -> {
            throw fail("不支持此登录方式");
        });
        on("GET /getuserinfobyid", r -> own(account(r), r.token));
        on("PUT /user/headimg", r -> {
            User u = account(r);
            u.headimg = r.need("headimg");
            return null;
        });
        on("POST /uploadcard", r -> {
            User u = account(r);
            u.card_front_url = r.need("card_front_url");
            if (r.has("card_back_url")) {
                u.card_back_url = r.str("card_back_url");
            }
            // A verified user who sends a new card is verified again (5); anyone else waits for review (1).
            u.status = u.status == 2 || u.status == 5 ? 5 : 1;
            return obj("status", u.status);
        });
        on("GET /user/sign", r -> {
            User u = account(r);
            return obj("sign", hex("ficc-invite:" + u.id).substring(0, 16), "sid", u.id);
        });
        on("GET /getuserguestinfo", r -> {
            User u = user(r.need("uid"));
            User viewer = member(r);
            boolean card = viewer != null && (viewer.id.equals(u.id) || s.exchanged(viewer, u));
            List<Object> list = new ArrayList<>();
            list.add(obj("card_back_url", card ? nz(u.card_back_url) : "", "card_id", card ? nz(u.card_id) : "",
                    "card_front_url", card ? nz(u.card_front_url) : "", "cardstatus", cardStatus(viewer, u),
                    "followstatus", flag(s.follows(viewer, u)), "ufollowstatus", flag(s.follows(u, viewer)),
                    "company_full", u.company_full, "company_location", u.company_location,
                    "company_short", u.company_short, "department_full", u.department_full,
                    "department_short", u.department_short, "id", u.id, "headimg", u.headimg,
                    "status", String.valueOf(u.status), "mobile1", u.mobile, "name", u.name, "title", u.title,
                    "auth_type", u.auth_type));
            return list;
        });
        on("GET /activity/userbyid", r -> {
            String hx = r.need("hx_id");
            return publicUser(user(hx.startsWith("user") ? hx.substring(4) : ""));
        });
        on("GET /user/list", r -> {
            User viewer = member(r);
            String kw = r.has("default") ? r.str("default").trim() : "";
            String ucid = r.has("ucid") ? r.str("ucid").trim() : "";
            List<String> sids = r.list("sids");
            List<Object> rows = new ArrayList<>();
            for (User u : verified()) {
                if (!kw.isEmpty() && !(contains(u.name, kw) || contains(u.company_full, kw)
                        || contains(u.company_short, kw) || contains(u.title, kw) || contains(u.department_full, kw))) {
                    continue;
                }
                if (!ucid.isEmpty() && !ucid.equals(u.ucid)) {
                    continue;
                }
                if (!sids.isEmpty() && java.util.Collections.disjoint(sids, u.cats)) {
                    continue;
                }
                rows.add(obj("ifFollow", flag(s.follows(viewer, u)), "name", u.name, "company_full", u.company_full,
                        "uifFollow", flag(s.follows(u, viewer)), "id", u.id, "headimg", u.headimg));
            }
            return page(rows, r, 10);
        });
        on("GET /user/allNum", r -> {
            List<User> all = verified();
            List<Object> units = new ArrayList<>();
            for (Map.Entry<String, String> e : s.user_categories.entrySet()) {
                int n = 0;
                for (User u : all) {
                    n += e.getKey().equals(u.ucid) ? 1 : 0;
                }
                units.add(obj("id", e.getKey(), "name", e.getValue(), "num", String.valueOf(n), "icon", ""));
            }
            List<Object> biz = new ArrayList<>();
            for (Category c : s.categories) {
                int n = 0;
                for (User u : all) {
                    n += u.cats.contains(c.id) ? 1 : 0;
                }
                biz.add(obj("id", c.id, "name", c.name, "num", String.valueOf(n), "icon", c.icon));
            }
            return obj("recordsTotal", all.size(), "recordsFiltered", all.size(), "favorNum", biz, "categoryNum", units);
        });
        on("GET /user/category", r -> s.user_categories);
        Handler favourites = r -> {
            User u = r.has("uid") && !"-1".equals(r.str("uid")) ? user(r.str("uid")) : account(r);
            List<Object> rows = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String cid : u.cats) {
                Category c = s.category(cid);
                names.add(c == null ? "" : c.name);
                rows.add(obj("itime", String.valueOf(u.catsTime), "uid", u.id, "name", c == null ? "" : c.name, "cid", cid));
            }
            return obj("result", rows, "sids", new ArrayList<>(u.cats), "snames", names);
        };
        on("GET /usercat", favourites);
        on("GET /userfavor", favourites);
        on("PUT /usercat", r -> {
            User u = account(r);
            List<String> cids = r.list("cid");
            if (cids.isEmpty()) {
                throw fail("请至少选择一个分类");
            }
            Set<String> set = new LinkedHashSet<>();
            for (String cid : cids) {
                Category c = s.category(cid);
                if (c == null || !"1".equals(c.level)) {
                    throw fail("分类不存在：" + cid);
                }
                set.add(cid);
            }
            u.cats = new ArrayList<>(set);
            u.catsTime = now();
            return obj("sids", u.cats);
        });
        on("DELETE /usercat", r -> {
            User u = account(r);
            if (!u.cats.remove(r.need("cid"))) {
                throw fail("没有关注这个分类");
            }
            return obj("sids", u.cats);
        });
        on("GET /recommend/user/new", r -> {
            User viewer = member(r);
            List<String> cids = r.list("cids");
            List<User> list = new ArrayList<>();
            for (User u : verified()) {
                if (viewer == null || !viewer.id.equals(u.id)) {
                    list.add(u);
                }
            }
            // Users sharing the asked categories first, then people not followed yet.
            list.sort(Comparator.comparing((User u) -> cids.isEmpty() || java.util.Collections.disjoint(cids, u.cats))
                    .thenComparing(u -> s.follows(viewer, u))
                    .thenComparingInt(u -> toInt(u.id)));
            List<Object> rows = new ArrayList<>();
            for (User u : list) {
                rows.add(obj("ifFollow", flag(s.follows(viewer, u)), "id", u.id, "headimg", u.headimg, "name", u.name,
                        "status", String.valueOf(u.status), "company_full", u.company_full,
                        "company_short", u.company_short, "uifFollow", flag(s.follows(u, viewer))));
            }
            return page(rows, r, 6);
        });
    }

    // ---- follows ----

    private Follow follow(User me, User target) {
        Follow f = s.followRecord(me, target);
        if (f == null) {
            f = new Follow();
            f.from = me.id;
            f.to = target.id;
            f.time = now();
            f.id = s.nextSeq();
            s.follows.add(f);
            addFeed(me, 4, target.id, null, null);
        }
        return f;
    }

    private Map<String, Object> followRow(User u, Follow back) {
        return obj("uid", u.id, "headimg", u.headimg, "company_short", u.company_short,
                "department_short", u.department_short, "name", u.name, "ifid", back == null ? "" : back.id,
                "title", u.title);
    }

    private void follows() {
        // Fans of uid; ifid is set when uid follows the fan back.
        on("GET /follow", r -> {
            User owner = r.has("uid") ? user(r.str("uid")) : account(r);
            List<Follow> list = new ArrayList<>();
            for (Follow f : s.follows) {
                if (f.to.equals(owner.id)) {
                    list.add(f);
                }
            }
            list.sort(Comparator.comparingLong((Follow f) -> f.time).reversed());
            List<Object> rows = new ArrayList<>();
            for (Follow f : list) {
                User fan = s.user(f.from);
                rows.add(followRow(fan, s.followRecord(owner, fan)));
            }
            return page(rows, r, 20);
        });
        // People uid follows; ifid is set when they follow uid back.
        on("GET /myfollow", r -> {
            User owner = r.has("uid") ? user(r.str("uid")) : account(r);
            List<Follow> list = new ArrayList<>();
            for (Follow f : s.follows) {
                if (f.from.equals(owner.id)) {
                    list.add(f);
                }
            }
            list.sort(Comparator.comparingLong((Follow f) -> f.time).reversed());
            List<Object> rows = new ArrayList<>();
            for (Follow f : list) {
                User to = s.user(f.to);
                rows.add(followRow(to, s.followRecord(to, owner)));
            }
            return page(rows, r, 20);
        });
        on("POST /follow", r -> {
            User me = account(r);
            User target = user(r.need("uid"));
            if (target.id.equals(me.id)) {
                throw fail("不能关注自己");
            }
            return obj("ifid", follow(me, target).id, "uifFollow", flag(s.follows(target, me)));
        });
        on("DELETE /follow", r -> {
            User me = account(r);
            User target = user(r.need("uid"));
            s.follows.remove(s.followRecord(me, target));
            return null;
        });
        on("POST /follow/batch", r -> {
            User me = account(r);
            List<String> ids = r.list("fuids");
            if (ids.isEmpty()) {
                throw fail("缺少参数fuids");
            }
            List<User> targets = new ArrayList<>();
            for (String id : ids) {
                targets.add(user(id));
            }
            int n = 0;
            for (User t : targets) {
                if (!t.id.equals(me.id) && !s.follows(me, t)) {
                    follow(me, t);
                    n++;
                }
            }
            return obj("followed", n);
        });
    }

    // ---- cards and calls ----

    private int asksToday(User me) {
        int n = 0;
        for (Card c : s.cards) {
            n += c.from.equals(me.id) && sameDay(c.created, now()) ? 1 : 0;
        }
        return n;
    }

    private void exchange(Card c) {
        c.rstatus = 1;
        c.time = now();
        User a = s.user(c.from);
        User b = s.user(c.to);
        addFeed(a, 3, b.id, null, null);
        addFeed(b, 3, a.id, null, null);
    }

    private boolean calledBefore(User me, User to) {
        for (Store.Call c : s.calls) {
            if (c.caller.equals(me.id) && c.responder.equals(to.id)) {
                return true;
            }
        }
        return false;
    }

    private int chargedToday(User me) {
        int n = 0;
        for (Store.Call c : s.calls) {
            n += c.caller.equals(me.id) && c.charged && sameDay(c.time, now()) ? 1 : 0;
        }
        return n;
    }

    private void cards() {
        on("GET /friend", r -> {
            User me = account(r);
            List<Card> list = new ArrayList<>();
            for (Card c : s.cards) {
                if (c.from.equals(me.id) || c.to.equals(me.id)) {
                    list.add(c);
                }
            }
            list.sort(Comparator.comparingLong((Card c) -> c.time).reversed());
            List<Object> rows = new ArrayList<>();
            for (Card c : list) {
                User other = s.user(c.from.equals(me.id) ? c.to : c.from);
                rows.add(obj("uid", c.to, "name", other.name, "company_short", other.company_short,
                        "department_short", other.department_short, "headimg", other.headimg,
                        "auth_type", other.auth_type, "title", other.title, "ustatus", other.status,
                        "rstatus", c.rstatus, "quid", c.from, "time", Store.iso(c.time), "aid", toInt(c.id),
                        "type", c.from.equals(me.id) ? 1 : 0));
            }
            return page(rows, r, 20);
        });
        on("POST /friend", r -> {
            User me = account(r);
            User target = user(r.need("uid"));
            if (target.id.equals(me.id)) {
                throw fail("不能和自己交换名片");
            }
            int left = Math.max(0, s.card_daily_limit - asksToday(me));
            if (s.exchanged(me, target)) {
                return obj("code", "3", "num", String.valueOf(left));
            }
            Card theirs = s.lastCard(target, me);
            if (theirs != null && theirs.rstatus == 0) {
                exchange(theirs);
                return obj("code", "3", "num", String.valueOf(left));
            }
            Card mine = s.lastCard(me, target);
            if (mine != null && mine.rstatus != 1 && now() - mine.time < ASK_AGAIN) {
                return obj("code", "2", "num", String.valueOf(left));
            }
            if (left == 0) {
                return obj("code", "4", "num", "0");
            }
            Card c = new Card();
            c.from = me.id;
            c.to = target.id;
            c.created = c.time = now();
            c.id = s.nextSeq();
            s.cards.add(c);
            return obj("code", "1", "num", String.valueOf(left - 1));
        });
        on("PUT /friend", r -> {
            User me = account(r);
            User from = user(r.need("quid"));
            int status = r.num("status", -1);
            if (status != 1 && status != 2) {
                throw fail("status只能是1（同意）或2（拒绝）");
            }
            Card c = s.lastCard(from, me);
            if (c == null || c.rstatus != 0) {
                throw fail("没有待处理的名片申请");
            }
            if (status == 1) {
                exchange(c);
            } else {
                c.rstatus = 2;
                c.time = now();
            }
            return obj("quid", from.id, "uid", me.id, "rstatus", c.rstatus);
        });
        on("GET /myfriend", r -> {
            User me = account(r);
            List<Card> list = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (Card c : s.cards) {
                if (c.rstatus == 1 && (c.from.equals(me.id) || c.to.equals(me.id))) {
                    list.add(c);
                }
            }
            list.sort(Comparator.comparingLong((Card c) -> c.time).reversed());
            List<Object> rows = new ArrayList<>();
            for (Card c : list) {
                User o = s.user(c.from.equals(me.id) ? c.to : c.from);
                if (seen.add(o.id)) {
                    rows.add(obj("uid", o.id, "name", o.name, "company_short", o.company_short,
                            "department_short", o.department_short, "headimg", o.headimg, "auth_type", o.auth_type,
                            "title", o.title, "ustatus", String.valueOf(o.status), "fstatus", flag(s.follows(me, o)),
                            "mobile1", o.mobile));
                }
            }
            return page(rows, r, 20);
        });
        on("GET /getcalltimes", r -> {
            User me = account(r);
            User to = user(r.need("responserid"));
            // from a requirement (nid): the contact phone that its publisher gave
            Need n = r.has("nid") ? s.need(r.str("nid")) : null;
            return obj("tel", n != null ? n.tel : to.mobile, "times", chargedToday(me),
                    "is_friends", flag(s.exchanged(me, to)), "is_called", flag(calledBefore(me, to)));
        });
        // type: 1 from a requirement, 2 from a chat, 3 from the card list, 4 from a user's page.
        on("POST /call", r -> {
            User me = account(r);
            User to = user(r.need("responserid"));
            int type = r.num("type", 0);
            if (type < 1 || type > 4) {
                throw fail("type不正确");
            }
            Store.Call c = new Store.Call();
            c.charged = !s.exchanged(me, to) && !calledBefore(me, to);
            if (c.charged && chargedToday(me) >= s.call_daily_limit) {
                throw fail("您今天的拨打需求电话次数已用完，请明天再来");
            }
            c.caller = me.id;
            c.responder = to.id;
            c.nid = r.str("nid");
            c.type = type;
            c.time = now();
            s.calls.add(c);
            return obj("times", chargedToday(me));
        });
    }

    // ---- requirements ----

    private Category groupOf(Need n) {
        Category c = s.category(n.cid);
        while (c != null && c.parent != null) {
            c = c.parent;
        }
        return c;
    }

    /** Browsers, latest first, one entry each: {uid, time}. */
    private List<String[]> browsers(Need n) {
        List<String[]> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = n.views.size() - 1; i >= 0; i--) {
            if (seen.add(n.views.get(i)[0])) {
                out.add(n.views.get(i));
            }
        }
        return out;
    }

    private Map<String, Object> needModel(Need n, User viewer) {
        User o = s.user(n.uid);
        Category c = s.category(n.cid);
        Category g = groupOf(n);
        List<Object> props = new ArrayList<>();
        List<String> values = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (String pid : n.pids) {
            Category p = s.category(pid);
            if (p != null) {
                props.add(obj("pid", p.id, "tid", p.parent.id, "value", p.name, "tag", p.parent.name));
                values.add(p.name);
                tags.add(p.parent.name);
            }
        }
        List<Object> bs = new ArrayList<>();
        for (String[] v : browsers(n)) {
            User b = s.user(v[0]);
            if (bs.size() < 8) {
                bs.add(obj("uid", b.id, "headimg", b.headimg, "name", b.name));
            }
        }
        return obj("amount", nz(n.amount), "browse", String.valueOf(n.browse), "browsers", bs, "cid", nz(n.cid),
                "cname", c == null ? "" : c.name, "company_full", o.company_full, "content", n.content,
                "currency", nz(n.currency), "etime", nz(n.etime), "headimg", o.headimg, "id", n.id,
                "itime", String.valueOf(n.time), "name", o.name, "opid", "", "sid", g == null ? "" : g.id,
                "stime", nz(n.stime), "tel", nz(n.tel), "tags", String.join(",", tags),
                "tids", String.join(",", n.pids), "status", n.status, "uid", n.uid,
                "values", String.join(",", values), "is_collect", flag(s.favorite(viewer, n)), "propertyData", props);
    }

    private static final Comparator<Need> NEWEST = Comparator.comparingLong((Need n) -> n.time).reversed()
            .thenComparing(Comparator.comparingInt((Need n) -> toInt(n.id)).reversed());

    private Need needById(String id) {
        Need n = s.need(id);
        if (n == null) {
            throw fail("需求不存在");
        }
        return n;
    }

    private Need ownNeed(User me, String id) {
        Need n = needById(id);
        if (!n.uid.equals(me.id)) {
            throw fail("只能修改自己发布的需求");
        }
        return n;
    }

    private boolean matches(Need n, String kw) {
        if (kw.isEmpty()) {
            return true;
        }
        User o = s.user(n.uid);
        Category c = s.category(n.cid);
        if (contains(n.content, kw) || contains(o.name, kw) || contains(o.company_full, kw) || c != null && contains(c.name, kw)) {
            return true;
        }
        for (String pid : n.pids) {
            Category p = s.category(pid);
            if (p != null && contains(p.name, kw)) {
                return true;
            }
        }
        return false;
    }

    private static void count(Map<String, Integer> m, String key) {
        if (key != null && !key.isEmpty()) {
            m.merge(key, 1, Integer::sum);
        }
    }

    private static Map<String, Object> facet(String key, Map<String, Integer> counts) {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            items.add(obj("value", e.getKey(), "count", String.valueOf(e.getValue())));
        }
        return obj("key", key, "items", items);
    }

    private void needs() {
        on("GET /needlist", r -> {
            User viewer = member(r);
            String kw = r.has("default") ? r.str("default").trim() : "";
            String sid = r.has("sid") ? r.str("sid").trim() : "";
            String cid = r.has("cid") ? r.str("cid").trim() : "";
            List<String> pids = r.list("pids");
            // Facets count the keyword and property matches per group and type, whatever group
            // or type is chosen, so the filter screen can show the numbers of the other choices.
            Map<String, Integer> bySid = new LinkedHashMap<>();
            Map<String, Integer> byCid = new LinkedHashMap<>();
            List<Need> list = new ArrayList<>();
            for (Need n : s.needs) {
                if (!matches(n, kw) || !n.pids.containsAll(pids)) {
                    continue;
                }
                Category g = groupOf(n);
                count(bySid, g == null ? null : g.id);
                count(byCid, n.cid);
                if ((sid.isEmpty() || g != null && sid.equals(g.id)) && (cid.isEmpty() || cid.equals(n.cid))) {
                    list.add(n);
                }
            }
            Comparator<Need> order = "browse".equals(r.str("sortby"))
                    ? Comparator.comparingInt((Need n) -> n.browse).reversed().thenComparing(NEWEST) : NEWEST;
            list.sort(order);
            List<Object> rows = new ArrayList<>();
            for (Need n : list) {
                rows.add(needModel(n, viewer));
            }
            Map<String, Object> page = page(rows, r, 10);
            List<Object> facets = new ArrayList<>();
            facets.add(facet("sid", bySid));
            facets.add(facet("cid", byCid));
            page.put("facet", facets);
            return page;
        });
        on("GET /needhomepage", r -> {
            User owner = r.has("uid") ? user(r.str("uid")) : account(r);
            User viewer = member(r);
            List<Need> list = new ArrayList<>();
            for (Need n : s.needs) {
                if (n.uid.equals(owner.id)) {
                    list.add(n);
                }
            }
            list.sort(NEWEST);
            List<Object> rows = new ArrayList<>();
            for (Need n : list) {
                rows.add(needModel(n, viewer));
            }
            return page(rows, r, 10);
        });
        on("GET /need", r -> {
            List<Object> list = new ArrayList<>();
            list.add(needModel(needById(r.need("id")), member(r)));
            return list;
        });
        on("GET /need/favorite", r -> {
            User me = account(r);
            List<Fav> favs = new ArrayList<>();
            for (Fav f : s.favorites) {
                if (f.uid.equals(me.id) && s.need(f.nid) != null) {
                    favs.add(f);
                }
            }
            favs.sort(Comparator.comparingLong((Fav f) -> f.time).reversed());
            List<Object> rows = new ArrayList<>();
            for (Fav f : favs) {
                rows.add(needModel(s.need(f.nid), me));
            }
            return page(rows, r, 10);
        });
        on("PUT /need", r -> {
            Need n = ownNeed(account(r), r.need("id"));
            if (r.num("status", -1) != 3) {
                throw fail("只能关闭需求（status=3）");
            }
            n.status = 3;
            return null;
        });
        on("POST /oneed", r -> {
            User me = account(r);
            String content = r.need("content");
            if (content.length() > 1000) {
                throw fail("需求不能超过1000字");
            }
            Need n = new Need();
            List<String> ids = new ArrayList<>();
            for (Need x : s.needs) {
                ids.add(x.id);
            }
            n.id = Store.nextId(ids);
            n.uid = me.id;
            n.cid = "";
            n.content = content;
            n.tel = r.has("tel") ? r.str("tel").trim() : me.mobile;
            n.time = now();
            s.needs.add(n);
            addFeed(me, 1, n.id, null, null);
            return obj("id", n.id);
        });
        on("POST /upd/needupd", r -> {
            Need n = ownNeed(account(r), r.need("nid"));
            if (n.status == 3) {
                throw fail("需求已关闭");
            }
            n.content = r.need("content");
            if (r.has("tel")) {
                n.tel = r.str("tel").trim();
            }
            return null;
        });
        on("PUT /favorite", r -> {
            User me = account(r);
            Need n = needById(r.need("nid"));
            String status = r.need("status");
            boolean had = s.favorite(me, n);
            if ("1".equals(status) && !had) {
                Fav f = new Fav();
                f.uid = me.id;
                f.nid = n.id;
                f.time = now();
                s.favorites.add(f);
            } else if ("0".equals(status)) {
                s.favorites.removeIf(f -> f.uid.equals(me.id) && f.nid.equals(n.id));
            } else if (!"1".equals(status)) {
                throw fail("status只能是1或0");
            }
            return obj("is_collect", flag(s.favorite(me, n)));
        });
        // Browsers of a requirement; isadd=1 counts the token's user as one more view.
        on("GET /browse", r -> {
            Need n = needById(r.need("nid"));
            User viewer = member(r);
            if ("1".equals(r.str("isadd")) && viewer != null) {
                n.browse++;
                n.views.add(new String[]{viewer.id, String.valueOf(now())});
            }
            List<Object> rows = new ArrayList<>();
            for (String[] v : browsers(n)) {
                User b = s.user(v[0]);
                rows.add(obj("uid", b.id, "headimg", b.headimg, "name", b.name, "company_full", b.company_full,
                        "department_full", b.department_full, "diftime", now() - Long.parseLong(v[1]),
                        "status1", s.follows(viewer, b) ? 1 : 0, "status2", s.follows(b, viewer) ? 1 : 0));
            }
            return page(rows, r, 20);
        });
        on("GET /categorytree", r -> tree(s.categories));
        on("GET /catnum", r -> {
            List<Object> rows = new ArrayList<>();
            for (Category g : s.categories) {
                int all = 0;
                int open = 0;
                for (Need n : s.needs) {
                    Category ng = groupOf(n);
                    if (ng != null && ng.id.equals(g.id)) {
                        all++;
                        open += n.status != 3 ? 1 : 0;
                    }
                }
                rows.add(obj("sid", g.id, "name", g.name, "nums", all, "op_nums", open));
            }
            return rows;
        });
        on("GET /recommend/high/property", r -> {
            List<Object> rows = new ArrayList<>();
            for (String id : s.good_property) {
                Need n = s.need(id);
                if (n == null || n.status == 3) {
                    continue;
                }
                User o = s.user(n.uid);
                Category c = s.category(n.cid);
                rows.add(obj("uid", o.id, "headimg", o.headimg, "name", o.name, "title", n.content,
                        "company_short", o.company_short, "department_short", o.department_short, "type", 1,
                        "id", n.id, "link", "", "aid", n.id, "icon", c == null ? "" : c.icon));
            }
            return page(rows, r, rows.size());
        });
    }

    private List<Object> tree(List<Category> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (Category c : list) {
            out.add(obj("id", c.id, "name", c.name, "icon", nz(c.icon), "level", c.level,
                    "parent", c.parent == null ? 0 : toInt(c.parent.id), "order", nz(c.order),
                    "itime", "", "utime", "", "children", tree(c.children)));
        }
        return out;
    }

    // ---- feeds and comments ----

    private Feed addFeed(User u, int type, String ref, String text, List<String> images) {
        List<String> ids = new ArrayList<>();
        for (Feed f : s.feeds) {
            ids.add(f.id);
        }
        Feed f = new Feed();
        f.id = Store.nextId(ids);
        f.uid = u.id;
        f.type = type;
        f.ref = ref;
        f.text = text;
        if (images != null) {
            f.images = images;
        }
        f.time = now();
        s.feeds.add(f);
        return f;
    }

    private static Map<String, Object> person(User u) {
        return obj("headimg", u.headimg, "name", u.name, "uid", u.id, "company_short", u.company_short,
                "ustatus", String.valueOf(u.status));
    }

    private Map<String, Object> commentModel(Comment c) {
        User f = s.user(c.uid);
        User t = s.user(c.to);
        return obj("comment_id", c.id, "comment_seq", String.valueOf(c.seq), "feed_id", c.feed, "f_img", f.headimg,
                "f_uid", f.id, "f_name", f.name, "f_company", f.company_short, "t_uid", nz(c.to),
                "t_name", c.to_name != null ? c.to_name : t == null ? "" : t.name, "comment_time", c.time,
                "type", c.type, "content", c.content);
    }

    private static Map<String, Object> commentCursor(Comment c) {
        return obj("comment_id", c.id, "comment_seq", String.valueOf(c.seq));
    }

    private Map<String, Object> feedModel(Feed f, User viewer) {
        User o = s.user(f.uid);
        Map<String, Object> info = person(o);
        if (f.type == 1) {
            Need n = s.need(f.ref);
            Category g = n == null ? null : groupOf(n);
            info.put("sid", g == null ? "" : g.id);
            info.put("content", n == null ? "" : n.content);
            info.put("id", f.ref);
        } else if (f.type == 3 || f.type == 4) {
            User t = s.user(f.ref);
            info = person(t);
            info.put("id", t.id);
        } else {
            info.put("id", f.id);
            info.put("text", f.text);
            info.put("images", f.images);
        }
        Map<String, Object> feed = obj("feed_datetime", f.time, "m_status", s.follows(viewer, o) ? 1 : 0,
                "o_status", s.follows(o, viewer) ? 1 : 0, "ref_feed", nz(f.ref), "feed_id", f.id,
                "hash_uid", hashUid(o), "type", f.type, "info", info, "status", 1, "user", person(o));
        List<Comment> all = s.commentsOf(f);
        List<Object> shown = new ArrayList<>();
        for (Comment c : all.subList(0, Math.min(EMBEDDED_COMMENTS, all.size()))) {
            shown.add(commentModel(c));
        }
        Object next = all.size() > EMBEDDED_COMMENTS ? commentCursor(all.get(EMBEDDED_COMMENTS - 1)) : null;
        return obj("feed", feed, "comment", obj("comment_nums", all.size(), "comments", shown, "next", next));
    }

    private String hashUid(User u) {
        return hex("uid:" + u.id).substring(0, 12);
    }

    private static final Comparator<Feed> LATEST = Comparator.comparingLong((Feed f) -> f.time).reversed()
            .thenComparing(Comparator.comparingInt((Feed f) -> toInt(f.id)).reversed());

    /** Cursor paging: the page after the feed named by feed_id (from the last page's next). */
    private Map<String, Object> cursorPage(List<Feed> list, Req r, User viewer) {
        list.sort(LATEST);
        int from = 0;
        if (r.has("feed_id")) {
            from = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(r.str("feed_id").trim())) {
                    from = i + 1;
                }
            }
            if (from < 0) {
                throw fail("动态不存在");
            }
        }
        int to = Math.min(list.size(), from + FEED_PAGE);
        List<Object> rows = new ArrayList<>();
        for (Feed f : list.subList(from, to)) {
            rows.add(feedModel(f, viewer));
        }
        Object next = null;
        if (to < list.size()) {
            Feed last = list.get(to - 1);
            next = obj("type", String.valueOf(last.type), "feed_id", last.id, "ref_feed", nz(last.ref),
                    "hash_uid", hashUid(s.user(last.uid)));
        }
        return obj("recordsTotal", list.size(), "feeds", rows, "next", next);
    }

    private void feeds() {
        // Timeline of the token's user (or of uid): own feeds and those of people followed.
        on("GET /feeds", r -> {
            User viewer = account(r);
            User owner = r.has("uid") ? user(r.str("uid")) : viewer;
            List<Feed> list = new ArrayList<>();
            for (Feed f : s.feeds) {
                if (f.uid.equals(owner.id) || s.follows(owner, s.user(f.uid))) {
                    list.add(f);
                }
            }
            return cursorPage(list, r, viewer);
        });
        on("GET /feeds/active", r -> {
            User viewer = member(r);
            List<Feed> list = new ArrayList<>(s.feeds);
            list.sort(LATEST);
            List<Object> rows = new ArrayList<>();
            for (Feed f : list) {
                rows.add(feedModel(f, viewer));
            }
            Map<String, Object> page = page(rows, r, 10);
            return obj("recordsTotal", list.size(), "feeds", page.get("data"), "next", null);
        });
        on("GET /feed/event", r -> {
            User owner = user(r.need("uid"));
            List<Feed> list = new ArrayList<>();
            for (Feed f : s.feeds) {
                if (f.uid.equals(owner.id)) {
                    list.add(f);
                }
            }
            return cursorPage(list, r, member(r));
        });
        on("POST /feed/event", r -> {
            User me = account(r);
            String text = r.need("text");
            if (text.length() > 140) {
                throw fail("发布内容不能超过140字");
            }
            Feed f = addFeed(me, 2, "", text, r.list("images"));
            return obj("feed_id", f.id);
        });
        on("GET /feed/comments", r -> {
            Feed f = s.feed(r.need("feedid"));
            if (f == null) {
                throw fail("动态不存在");
            }
            int after = r.num("comment_seq", 0);
            int length = Math.max(1, r.num("length", 10));
            List<Comment> rest = new ArrayList<>();
            for (Comment c : s.commentsOf(f)) {
                if (c.seq > after) {
                    rest.add(c);
                }
            }
            List<Object> rows = new ArrayList<>();
            for (Comment c : rest.subList(0, Math.min(length, rest.size()))) {
                rows.add(commentModel(c));
            }
            Object next = rest.size() > length ? commentCursor(rest.get(length - 1)) : null;
            return obj("next", next, "result", rows);
        });
        on("POST /feed/comment", r -> {
            User me = account(r);
            Feed f = s.feed(r.need("feed_id"));
            if (f == null) {
                throw fail("动态不存在");
            }
            String content = r.need("content");
            if (content.length() > 500) {
                throw fail("评论不能超过500字");
            }
            List<Comment> all = s.commentsOf(f);
            Comment c = new Comment();
            c.id = s.nextSeq();
            c.feed = f.id;
            c.uid = me.id;
            c.content = content;
            c.type = r.num("type", 0);
            c.time = now();
            c.seq = all.isEmpty() ? 1 : all.get(all.size() - 1).seq + 1;
            // A reply names the member it answers by t_uid, as sent; its name is that member's.
            if (r.has("t_uid")) {
                c.to = user(r.str("t_uid")).id;
            }
            s.comments.add(c);
            return obj("comment_id", c.id, "comment_seq", String.valueOf(c.seq));
        });
    }

    // ---- activities ----

    private Activity activity(String id) {
        Activity a = s.activity(id);
        if (a == null) {
            throw fail("活动不存在");
        }
        return a;
    }

    private String nameOf(String uid, String given) {
        User u = s.user(uid);
        return given != null ? given : u == null ? "" : u.name;
    }

    private Map<String, Object> activeModel(Activity a) {
        String url = s.base + "/h5/activity?id=" + a.id;
        return obj("id", a.id, "name", a.name, "icon", a.icon, "guest_name", nameOf(a.guest_id, a.guest_name),
                "guest_id", nz(a.guest_id), "enter_id", nz(a.enter_id), "is_silence", a.is_silence,
                "read_subjoin", nz(a.read_subjoin), "url_h5", url, "url_app", url + "&app=1", "theme", nz(a.theme),
                "start_at", a.start_at, "limit_at", a.limit_at, "itime", a.itime, "utime", a.itime,
                "status", a.status, "limit_num", a.limit_num, "owner_id", nz(a.owner_id),
                "owner_name", nameOf(a.owner_id, a.owner_name), "hx_groupname", a.hx_groupname,
                "hx_groupid", a.hx_groupid);
    }

    private boolean ended(Activity a) {
        return s.at(a.limit_at) <= now();
    }

    private void activities() {
        on("GET /activity/page", r -> {
            List<Activity> list = new ArrayList<>(s.activities);
            list.sort(Comparator.comparingLong((Activity a) -> s.at(a.start_at)).reversed());
            List<Object> rows = new ArrayList<>();
            for (Activity a : list) {
                rows.add(activeModel(a));
            }
            return page(rows, r, rows.size());
        });
        on("GET /activitybyid", r -> {
            List<Object> list = new ArrayList<>();
            list.add(activeModel(activity(r.need("id"))));
            return list;
        });
        on("GET /activitybygroupid", r -> {
            Activity a = s.activityByGroup(r.need("hx_groupid"));
            if (a == null) {
                throw fail("活动不存在");
            }
            List<Object> list = new ArrayList<>();
            list.add(activeModel(a));
            return list;
        });
        on("GET /activity/issign", r -> {
            Activity a = activity(r.need("aid"));
            User me = member(r);
            boolean in = me != null && (a.members.contains(me.id) || me.id.equals(a.owner_id) || me.id.equals(a.guest_id));
            return obj("issign", in ? 1 : 0);
        });
        on("POST /activity/sign", r -> {
            User me = account(r);
            Activity a = activity(r.need("aid"));
            if (r.has("hx_groupid") && !a.hx_groupid.equals(r.str("hx_groupid"))) {
                throw fail("活动群组不匹配");
            }
            if (a.members.contains(me.id)) {
                return obj("id", toInt(a.id), "updated", 0);
            }
            if (ended(a)) {
                throw fail("活动已结束");
            }
            if (a.limit_num > 0 && a.members.size() >= a.limit_num) {
                throw fail("报名人数已满");
            }
            a.members.add(me.id);
            return obj("id", toInt(a.id), "updated", 1);
        });
        on("GET /activity/users", r -> {
            Activity a = activity(r.need("aid"));
            User viewer = member(r);
            Set<String> ids = new LinkedHashSet<>();
            for (String id : new String[]{a.owner_id, a.guest_id}) {
                if (id != null && !id.isEmpty()) {
                    ids.add(id);
                }
            }
            ids.addAll(a.members);
            List<Object> rows = new ArrayList<>();
            for (String id : ids) {
                User u = s.user(id);
                if (u == null) {
                    continue;
                }
                int role = id.equals(a.owner_id) ? 2 : id.equals(a.guest_id) ? 1 : 0;
                rows.add(obj("uid", u.id, "name", u.name, "company_full", u.company_full,
                        "department_full", u.department_full, "headimg", u.headimg, "status", role,
                        "status1", s.follows(viewer, u) ? 1 : 0, "status2", s.follows(u, viewer) ? 1 : 0, "diftime", ""));
            }
            return page(rows, r, 20);
        });
        on("GET /activity/quit", r -> {
            User me = account(r);
            Activity a = s.activityByGroup(r.need("groupid"));
            if (a == null) {
                throw fail("活动不存在");
            }
            // a member quits; the host may also remove another member
            String uid = r.has("uid") ? r.need("uid") : me.id;
            if (!uid.equals(me.id) && !me.id.equals(a.owner_id)) {
                throw fail("只有主持人可以移除成员");
            }
            if (!a.members.remove(uid)) {
                throw fail("您没有报名这个活动");
            }
            return null;
        });
        on("PUT /activity", r -> {
            User me = account(r);
            Activity a = activity(r.need("id"));
            if (!me.id.equals(a.owner_id)) {
                throw fail("只有主持人可以设置禁言");
            }
            int silence = r.num("is_silence", -1);
            if (silence != 0 && silence != 1) {
                throw fail("is_silence只能是0或1");
            }
            a.is_silence = silence;
            return obj("is_silence", silence);
        });
        // Chat records of an activity's group (UploadMsgModel items), kept once per msgid.
        on("POST /activity/chats", r -> {
            account(r);
            JsonElement list = r.body == null ? null : r.body.get("list");
            if (list == null || !list.isJsonArray()) {
                throw fail("缺少参数list");
            }
            List<Activity> of = new ArrayList<>();
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject();
                of.add(activity(m.has("aid") ? m.get("aid").getAsString() : ""));
            }
            int saved = 0;
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject();
                Activity a = of.remove(0);
                String msgid = m.has("msgid") ? m.get("msgid").getAsString() : "";
                boolean known = false;
                for (JsonObject c : a.chats) {
                    known |= msgid.equals(c.get("msgid").getAsString());
                }
                if (!known && !msgid.isEmpty()) {
                    a.chats.add(m);
                    saved++;
                }
            }
            return obj("saved", saved);
        });
    }

    // ---- news, live, version, uploads ----

    private Map<String, Object> policy(String bucket, String suffix) {
        String key = UUID.randomUUID().toString().replace("-", "") + "." + suffix;
        long expiry = now() + 30 * 60 * 1000L;
        String json = "{\"expiration\":\"" + Store.iso(expiry) + "\",\"conditions\":[{\"bucket\":\"" + bucket
                + "\"},[\"eq\",\"$key\",\"" + key + "\"]]}";
        String policy = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            signature = Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        s.policies.put(key, new String[]{policy, signature, String.valueOf(expiry)});
        // The access key id is a fixed value, and the signature uses a secret drawn at random when
        // Api is built. Uploads therefore go to this server's own /oss/upload/ path rather than to
        // an object-storage bucket, and a policy stops verifying once the server restarts with a
        // new secret.
        return obj("location", s.base + "/oss/upload/", "OSSAccessKeyId", "ficc-local", "Signature", signature,
                "policy", policy, "key", key);
    }

    private static String suffix(Req r) {
        String suffix = r.has("suffix") ? r.str("suffix").trim().toLowerCase() : "jpg";
        if (!suffix.matches("[a-z0-9]{1,5}")) {
            throw fail("文件后缀不正确");
        }
        return suffix;
    }

    /**
     * A path on this server ("/h5/...") as a full url; in an in-app link ("ficc://..."), each query
     * value that is such a path becomes its full url, encoded.
     */
    private String local(String v) {
        if (v != null && v.startsWith("ficc:")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("([?&][^=&]+=)(/[^&]*)").matcher(v);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                        m.group(1) + java.net.URLEncoder.encode(s.base + m.group(2), StandardCharsets.UTF_8)));
            }
            return m.appendTail(sb).toString();
        }
        return v != null && v.startsWith("/") ? s.base + v : nz(v);
    }

    /** Compares dotted versions: "2.10.0" > "2.9.1". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? toInt(x[i]) : 0, i < y.length ? toInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void misc() {
        on("GET /information/list", r -> {
            List<Store.News> list = new ArrayList<>(s.news);
            list.sort(Comparator.comparingInt((Store.News n) -> n.order).reversed()
                    .thenComparing(Comparator.comparingLong((Store.News n) -> n.time).reversed()));
            List<Object> rows = new ArrayList<>();
            for (Store.News n : list) {
                rows.add(obj("itime", n.itime, "name", n.name, "weixin_number", n.weixin_number, "icon", n.icon,
                        "title", n.title, "mid", n.mid, "browse", n.browse, "id", toInt(n.id),
                        "iconlen", n.icon.size(), "order", n.order, "linkman", n.linkman,
                        "url", s.base + "/h5/news?id=" + n.id));
            }
            return page(rows, r, 10);
        });
        on("GET /broadcast", r -> {
            List<Store.Live> list = new ArrayList<>();
            for (Store.Live l : s.lives) {
                if (l.time <= now()) {
                    list.add(l);
                }
            }
            list.sort(Comparator.comparingLong((Store.Live l) -> l.time).reversed());
            List<Object> rows = new ArrayList<>();
            for (Store.Live l : list) {
                rows.add(obj("id", toInt(l.id), "opid", toInt(l.opid), "itime", l.itime, "title", l.title,
                        "name", l.name, "content", l.content));
            }
            return page(rows, r, 20);
        });
        on("GET /recommend/user/top", r -> {
            List<Object> rows = new ArrayList<>();
            for (Store.Banner b : s.banners) {
                rows.add(obj("id", b.id, "type", b.type, "title", b.title, "link", local(b.link), "icon", b.icon));
            }
            return rows;
        });
        on("GET /appversion", r -> {
            String version = r.need("version");
            Store.Version v = s.app_version;
            boolean newer = compareVersions(v.version, version) > 0;
            Map<String, Object> config = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : v.config.entrySet()) {
                config.put(e.getKey(), local(e.getValue()));
            }
            return obj("version", v.version, "force_update", newer ? v.force_update : "0",
                    "down_uri", newer ? local(v.down_uri) : "", "description", newer ? v.description : "", "config", config);
        });
        on("GET /oss/policy", r -> {
            account(r);
            return policy(r.need("bucket"), suffix(r));
        });
        on("GET /oss/batch/policy", r -> {
            account(r);
            String bucket = r.need("bucket");
            int nums = r.num("nums", 1);
            if (nums < 1 || nums > 9) {
                throw fail("nums只能是1到9");
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < nums; i++) {
                list.add(policy(bucket, suffix(r)));
            }
            return list;
        });
    }

    // ---- pages opened in the app's web view (news, activities) ----

    String page(String path, Map<String, String> query) {
        String id = query.getOrDefault("id", "");
        if (path.startsWith("/h5/news/")) {
            // a news page by its path alone, as an in-app link names it
            id = path.substring("/h5/news/".length());
            path = "/h5/news";
        }
        if ("/h5/news".equals(path)) {
            Store.News n = s.news(id);
            if (n != null) {
                n.browse++;
                Store.News see = n.see_also == null ? null : s.news(n.see_also);
                return html(n.title, nz(n.name) + " · " + n.itime.substring(0, 10), "联系人：" + esc(nz(n.linkman))
                        + "<br>微信：" + esc(nz(n.weixin_number)) + "<br>阅读 " + n.browse
                        + (see == null ? "" : "<br><a href=\"ficc://web/" + s.base + "/h5/news/" + see.id
                                + "\">相关阅读：" + esc(see.title) + "</a>"));
            }
        } else if ("/h5/activity".equals(path)) {
            Activity a = s.activity(id);
            if (a != null) {
                return html(a.name, "开始 " + a.start_at + " · 结束 " + a.limit_at,
                        esc(nz(a.theme)) + "<br>" + esc(nz(a.read_subjoin)) + "<br>主持人：" + esc(nameOf(a.owner_id, a.owner_name))
                                + "<br>嘉宾：" + esc(nameOf(a.guest_id, a.guest_name)) + "<br>已报名 " + a.members.size() + " 人"
                                + chatRecord(a));
            }
        }
        return null;
    }

    /** The group chat that the owner's app uploaded (/activity/chats): "name：text", [图片] or [语音] a line. */
    private String chatRecord(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject c : a.chats) {
            String hx = c.has("hxid") ? c.get("hxid").getAsString() : "";
            int type = c.has("type") ? c.get("type").getAsInt() : 0;
            sb.append("<br>").append(esc(nameOf(hx.startsWith("user") ? hx.substring(4) : "", null))).append("：")
                    .append(type == 1 ? "[图片]" : type == 2 ? "[语音]" : esc(c.has("txt") ? c.get("txt").getAsString() : ""));
        }
        return sb.length() == 0 ? "" : "<br><br>聊天记录" + sb;
    }

    private static String html(String title, String sub, String bodyHtml) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + "<h2>" + esc(title) + "</h2><p>" + esc(sub) + "</p><p>" + bodyHtml + "</p></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
