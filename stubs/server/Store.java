/*
 * Stand-in for the app's backend server, which can't be had: the in-memory store of FiccServer.
 * It starts from the seed file (stubs/server/seed.json, or the path in -Dficc.seed) on every
 * start and keeps every change in memory only.
 *
 * Seed conventions: a string starting with "seed/" names a stored file and becomes
 * "http://127.0.0.1:<port>/oss/upload/seed/..." (FiccServer draws a plain placeholder for it);
 * a time ("at", "itime", "start_at", "limit_at") is either "now", a relative offset such as
 * "-2d", "+3h" or "-90m" from the moment the seed is loaded, or "yyyy-MM-ddTHH:mm:ssZ" (UTC).
 * Category levels (1 group, 2 type, 3 property group, 4 property) come from the tree depth.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final class User {
        String id, name, nickname, headimg, title, company_full, company_short, department_full,
                department_short, company_location, city, mobile, account, auth_type, info, card_id,
                card_front_url, card_back_url, huanxin_pwd, ucid;
        int status;                                   // 0 none, 1 in review, 2 verified, 3 failed, 5 re-verifying
        List<String> cats = new ArrayList<>();        // favourite level-1 categories (/usercat)
        String cats_at = "now";
        transient long catsTime;
        transient boolean anonymous;
        transient String deviceid;
    }

    static final class Category {
        String id, name, icon, order;
        List<Category> children;
        transient String level;
        transient Category parent;
    }

    static final class Need {
        String id, uid, cid, content, tel, amount, currency, stime, etime, itime;
        List<String> pids = new ArrayList<>();
        int status = 1;                               // 3 = closed
        int browse;                                   // views counted so far
        transient long time;
        transient List<String[]> views = new ArrayList<>();  // {uid, time}, latest last
    }

    static final class Feed {
        String id, uid, ref, text, at;
        int type;                                     // 1 requirement, 2 status, 3 card exchange, 4 follow
        List<String> images = new ArrayList<>();
        transient long time;
    }

    static final class Comment {
        String id, feed, uid, to, to_name, content, at;
        int type;
        transient int seq;
        transient long time;
    }

    static final class Follow {
        String from, to, at;
        transient String id;
        transient long time;
    }

    static final class Fav {
        String uid, nid, at;
        transient long time;
    }

    static final class Card {
        String from, to, at;                          // from = requester (quid), to = receiver (uid)
        int rstatus;                                  // 0 pending, 1 exchanged, 2 refused
        transient String id;
        transient long time;                          // last change
        transient long created;
    }

    static final class Call {
        String caller, responder, nid;
        int type;
        boolean charged;
        long time;
    }

    static final class Activity {
        String id, name, icon, guest_id, guest_name, owner_id, owner_name, theme, read_subjoin, start_at,
                limit_at, itime, hx_groupid, hx_groupname, enter_id;
        int status = 1, limit_num, is_silence;
        List<String> members = new ArrayList<>();     // signed-up uids, in sign-up order
        transient List<JsonObject> chats = new ArrayList<>();
    }

    static final class News {
        String id, title, name, weixin_number, linkman, itime;
        String see_also;                              // id of a news item that the page links to
        List<String> icon = new ArrayList<>();
        int mid, browse, order;
        transient long time;
    }

    static final class Live {
        String id, opid, title, name, content, itime;
        transient long time;
    }

    static final class Banner {
        String id, type, title, link, icon;
    }

    static final class Version {
        String version, force_update, down_uri, description;
        Map<String, String> config;
    }

    static final class Upload {
        final byte[] data;
        final String type;

        Upload(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    // ---- seed data (field names = seed keys) ----
    List<User> users = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    LinkedHashMap<String, String> user_categories = new LinkedHashMap<>();
    List<Need> needs = new ArrayList<>();
    List<Feed> feeds = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Follow> follows = new ArrayList<>();
    List<Fav> favorites = new ArrayList<>();
    List<Card> cards = new ArrayList<>();
    List<Activity> activities = new ArrayList<>();
    List<News> news = new ArrayList<>();
    List<Live> lives = new ArrayList<>();
    List<Banner> banners = new ArrayList<>();
    List<String> good_property = new ArrayList<>();
    Version app_version;
    int card_daily_limit = 5;
    int call_daily_limit = 10;

    // ---- runtime state ----
    transient String base;                                        // http://127.0.0.1:<port>
    transient long loadedAt;
    transient Map<String, Category> catIndex = new HashMap<>();
    transient List<Call> calls = new ArrayList<>();
    transient Map<String, String> tokens = new HashMap<>();       // token -> uid
    transient Map<String, String> devices = new HashMap<>();      // deviceid -> anonymous uid
    transient Map<String, String[]> sms = new HashMap<>();        // phone -> {code, time, used}
    transient Map<String, Upload> uploads = new HashMap<>();      // key -> file
    transient Map<String, String[]> policies = new HashMap<>();   // key -> {policy, signature, expiry}
    transient int seq;                                            // for new ids

    static Store load(String base) throws IOException {
        String path = System.getProperty("ficc.seed", "stubs/server/seed.json");
        if (!Files.isRegularFile(Paths.get(path))) {
            throw new IOException("seed file not found: " + Paths.get(path).toAbsolutePath()
                    + " (run from the project folder or set -Dficc.seed)");
        }
        JsonElement tree = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        tree = rewrite(tree, base);
        Store s = new Gson().fromJson(tree, Store.class);
        s.base = base;
        s.index();
        return s;
    }

    /** Turns "seed/..." file names into urls on this server. */
    private static JsonElement rewrite(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new ArrayList<>(o.keySet())) {
                o.add(k, rewrite(o.get(k), base));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, rewrite(a.get(i), base));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && e.getAsString().startsWith("seed/")) {
            return new JsonPrimitive(base + "/oss/upload/" + e.getAsString());
        }
        return e;
    }

    private void index() {
        loadedAt = System.currentTimeMillis();
        indexTree(categories, null, 1);
        for (User u : users) {
            u.catsTime = at(u.cats_at);
            blankNulls(u);
        }
        for (Need n : needs) {
            n.time = at(n.itime);
        }
        for (Feed f : feeds) {
            f.time = at(f.at);
        }
        Map<String, Integer> seqs = new HashMap<>();
        for (Comment c : comments) {
            c.time = at(c.at);
            c.id = String.valueOf(++seq);
            c.seq = seqs.merge(c.feed, 1, Integer::sum);
        }
        for (Follow f : follows) {
            f.time = at(f.at);
            f.id = String.valueOf(++seq);
        }
        for (Fav f : favorites) {
            f.time = at(f.at);
        }
        for (Card c : cards) {
            c.created = c.time = at(c.at);
            c.id = String.valueOf(++seq);
        }
        for (Activity a : activities) {
            a.start_at = iso(at(a.start_at));
            a.limit_at = iso(at(a.limit_at));
            a.itime = iso(at(a.itime));
        }
        for (News n : news) {
            n.time = at(n.itime);
            n.itime = iso(n.time);
        }
        for (Live l : lives) {
            l.time = at(l.itime);
            l.itime = iso(l.time);
        }
    }

    /** Absent text fields of a user read as "", as the app expects text, not null. */
    static void blankNulls(User u) {
        for (java.lang.reflect.Field f : User.class.getDeclaredFields()) {
            try {
                if (f.getType() == String.class && f.get(u) == null) {
                    f.set(u, "");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void indexTree(List<Category> list, Category parent, int level) {
        if (list == null) {
            return;
        }
        for (Category c : list) {
            c.level = String.valueOf(level);
            c.parent = parent;
            catIndex.put(c.id, c);
            indexTree(c.children, c, level + 1);
        }
    }

    private static final Pattern REL = Pattern.compile("([+-])(\\d+)([dhm])");

    /** A seed time: "now", "-2d", "+3h", "-90m" or an ISO time in UTC. */
    long at(String s) {
        if (s == null || s.isEmpty() || "now".equals(s)) {
            return loadedAt;
        }
        Matcher m = REL.matcher(s);
        if (m.matches()) {
            long unit = "d".equals(m.group(3)) ? 86400000L : "h".equals(m.group(3)) ? 3600000L : 60000L;
            return loadedAt + ("-".equals(m.group(1)) ? -1 : 1) * Long.parseLong(m.group(2)) * unit;
        }
        try {
            return isoFormat().parse(s).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad seed time: " + s);
        }
    }

    static String iso(long t) {
        return isoFormat().format(new Date(t));
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** One more than the largest numeric id given. */
    static String nextId(Iterable<String> ids) {
        int max = 0;
        for (String id : ids) {
            try {
                max = Math.max(max, Integer.parseInt(id));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    String nextSeq() {
        return String.valueOf(++seq);
    }

    // ---- lookups ----

    User user(String id) {
        if (id == null) {
            return null;
        }
        for (User u : users) {
            if (id.equals(u.id)) {
                return u;
            }
        }
        return null;
    }

    User userByToken(String token) {
        return token == null || token.isEmpty() ? null : user(tokens.get(token));
    }

    User userByMobile(String phone) {
        for (User u : users) {
            if (!u.anonymous && phone.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    Need need(String id) {
        for (Need n : needs) {
            if (n.id.equals(id)) {
                return n;
            }
        }
        return null;
    }

    Feed feed(String id) {
        for (Feed f : feeds) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    News news(String id) {
        for (News n : news) {
            if (n.id.equals(id)) {
                return n;
            }
        }
        return null;
    }

    Activity activity(String id) {
        for (Activity a : activities) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    Activity activityByGroup(String hxGroupId) {
        for (Activity a : activities) {
            if (a.hx_groupid.equals(hxGroupId)) {
                return a;
            }
        }
        return null;
    }

    Category category(String id) {
        return id == null ? null : catIndex.get(id);
    }

    boolean follows(User a, User b) {
        return followRecord(a, b) != null;
    }

    Follow followRecord(User a, User b) {
        if (a == null || b == null) {
            return null;
        }
        for (Follow f : follows) {
            if (f.from.equals(a.id) && f.to.equals(b.id)) {
                return f;
            }
        }
        return null;
    }

    boolean exchanged(User a, User b) {
        if (a == null || b == null) {
            return false;
        }
        for (Card c : cards) {
            if (c.rstatus == 1 && (c.from.equals(a.id) && c.to.equals(b.id) || c.from.equals(b.id) && c.to.equals(a.id))) {
                return true;
            }
        }
        return false;
    }

    /** The latest request from a to b, or null. */
    Card lastCard(User a, User b) {
        Card last = null;
        for (Card c : cards) {
            if (c.from.equals(a.id) && c.to.equals(b.id) && (last == null || c.time >= last.time)) {
                last = c;
            }
        }
        return last;
    }

    boolean favorite(User u, Need n) {
        if (u == null) {
            return false;
        }
        for (Fav f : favorites) {
            if (f.uid.equals(u.id) && f.nid.equals(n.id)) {
                return true;
            }
        }
        return false;
    }

    List<Comment> commentsOf(Feed f) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.feed.equals(f.id)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Integer.compare(a.seq, b.seq));
        return list;
    }
}
