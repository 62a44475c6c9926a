package qximserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data of the stand-in IM backend (stubs/server): users, tokens, verification codes, friends and
 * friend applications, conversations, messages, groups, custom emojis and QR tokens, kept in
 * memory and seeded from seed.json. Every public entry runs under this object's lock, which Ws
 * shares, so pushes go out in the order the changes happen.
 */
final class State {

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A list answer that also carries the root count of the envelope. */
    static final class Result {
        final JsonElement data;
        final int count;

        Result(JsonElement data, int count) {
            this.data = data;
            this.count = count;
        }
    }

    static final class User {
        int id;
        String account, password, realname, namePy, avatar = "", email = "", phone = "", motto = "", qrToken;
        int sex, pUserId;
        long createTime, lastLogin, lastOnline;
        final List<Emoji> emojis = new ArrayList<>();
    }

    static final class Emoji {
        String id, url, name;
        long createTime;
    }

    static final class Apply {
        String id, remark;
        int from, to, status; // 0 pending, 1 accepted, 2 rejected
        long createTime;
    }

    static final class Conv {
        int isTop, isNotice = 1, unread, isAt;
        boolean hidden;
    }

    static final class Msg {
        long msgId, sendTime;
        String clientId, to, type, content, fileName, undoneType, undoneContent;
        int from, isGroup, fileCate, fileId;
        long fileSize;
        JsonObject ext;
        JsonArray at = new JsonArray();
        final Set<Integer> deletedFor = new HashSet<>();
        final Set<Integer> readBy = new HashSet<>();
    }

    static final class Member {
        int uid, role, inviteId;
        long noSpeakTime, joinTime;
        String card;
    }

    static final class Group {
        String id, name, avatar = "", notice = "", qrToken;
        int owner;
        long createTime;
        JsonObject setting;
        final Map<Integer, Member> members = new LinkedHashMap<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final String apiBase;
    Ws ws;
    private final JsonObject company, chatInfo, version, adminNotice;
    final JsonArray places;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Integer, Map<Integer, String>> friends = new HashMap<>(); // uid -> friend -> nickname ("" none)
    private final List<Apply> applies = new ArrayList<>();
    private final Map<Integer, Map<String, Conv>> convs = new HashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, String[]> qrTokens = new HashMap<>();
    private int nextUser = 10001, nextGroup = 1, nextApply = 1, nextEmoji = 1, nextCall = 1;
    private long nextMsg = 1;

    /** Fills the {ws} placeholder of the company entry once the WebSocket port is known. */
    synchronized void setWsBase(String wsBase) {
        for (String k : company.keySet()) {
            if (company.get(k).isJsonPrimitive()) company.addProperty(k, company.get(k).getAsString().replace("{ws}", wsBase));
        }
    }

    State(JsonObject seed, String apiBase) {
        this.apiBase = apiBase;
        company = seed.getAsJsonObject("company");
        chatInfo = seed.getAsJsonObject("chatInfo");
        version = seed.getAsJsonObject("version");
        adminNotice = seed.getAsJsonObject("adminNotice");
        places = seed.getAsJsonArray("places");
        long now = System.currentTimeMillis();
        adminNotice.addProperty("create_time", now);
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("user_id").getAsInt(), str(o, "account"), str(o, "password"), str(o, "realname"));
            u.namePy = str(o, "name_py");
            u.email = str(o, "email");
            u.motto = str(o, "motto");
            u.sex = i(o, "sex", 0);
        }
        for (JsonElement e : seed.getAsJsonArray("friends")) {
            makeFriends(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = newGroup(str(o, "id"), str(o, "name"), o.get("owner").getAsInt());
            g.notice = str(o, "notice");
            for (JsonElement m : o.getAsJsonArray("members")) {
                addMember(g, m.getAsInt(), 3, g.owner);
            }
            for (JsonElement m : o.getAsJsonArray("managers")) {
                g.members.get(m.getAsInt()).role = 2;
            }
        }
        JsonArray seedMsgs = seed.getAsJsonArray("messages");
        long t = now - seedMsgs.size() * 60_000L;
        for (JsonElement e : seedMsgs) {
            JsonObject o = e.getAsJsonObject();
            Msg m = newMsg(o.get("from").getAsInt(), str(o, "to"), i(o, "is_group", 0), str(o, "type"), str(o, "content"));
            m.sendTime = t += 60_000L;
            deliver(m, null);
        }
    }

    // ==================== helpers ====================

    static String s(JsonObject b, String k) {
        JsonElement e = b == null ? null : b.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject b, String k) {
        String v = s(b, k);
        return v == null ? "" : v.trim();
    }

    static long l(JsonObject b, String k, long def) {
        String v = str(b, k);
        try {
            return v.isEmpty() ? def : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int i(JsonObject b, String k, int def) {
        return (int) l(b, k, def);
    }

    static ApiError err(String msg) {
        return new ApiError(1, msg);
    }

    private static int uidOf(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JsonArray page(List<JsonObject> all, JsonObject b, int defLimit) {
        int limit = i(b, "limit", defLimit);
        if (limit <= 0) limit = defLimit;
        int page = Math.max(1, i(b, "page", 1));
        JsonArray arr = new JsonArray();
        for (int k = (page - 1) * limit; k < all.size() && k < page * limit; k++) arr.add(all.get(k));
        return arr;
    }

    private User newUser(int id, String account, String password, String realname) {
        User u = new User();
        u.id = id;
        u.account = account;
        u.password = password;
        u.realname = realname.isEmpty() ? account : realname;
        u.namePy = "";
        u.createTime = System.currentTimeMillis();
        u.qrToken = token();
        qrTokens.put(u.qrToken, new String[]{"userInfo", String.valueOf(id)});
        users.put(id, u);
        nextUser = Math.max(nextUser, id + 1);
        return u;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw err("用户不存在");
        return u;
    }

    private User byAccount(String account) {
        for (User u : users.values()) if (u.account.equals(account)) return u;
        return null;
    }

    synchronized Integer uidForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    String lastCode(String account) {
        return lastCodes.get(account);
    }

    private String index(User u) {
        String src = u.namePy.isEmpty() ? u.account : u.namePy;
        char c = src.isEmpty() ? '#' : Character.toUpperCase(src.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    private boolean isFriend(int a, int b) {
        return friends.getOrDefault(a, Map.of()).containsKey(b);
    }

    private void makeFriends(int a, int b) {
        friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).putIfAbsent(b, "");
        friends.computeIfAbsent(b, k -> new LinkedHashMap<>()).putIfAbsent(a, "");
    }

    private String displayName(int viewer, User u) {
        String nick = friends.getOrDefault(viewer, Map.of()).get(u.id);
        return nick == null || nick.isEmpty() ? u.realname : nick;
    }

    private Conv conv(int uid, String id) {
        return convs.computeIfAbsent(uid, k -> new HashMap<>()).computeIfAbsent(id, k -> new Conv());
    }

    private Group group(String id) {
        Group g = id == null ? null : groups.get(id);
        if (g == null) throw err("群聊不存在");
        return g;
    }

    private Member member(Group g, int uid) {
        Member m = g.members.get(uid);
        if (m == null) throw err("你不在该群聊中");
        return m;
    }

    private Group newGroup(String id, String name, int owner) {
        Group g = new Group();
        g.id = id;
        g.name = name;
        g.owner = owner;
        g.createTime = System.currentTimeMillis();
        g.setting = new JsonObject();
        for (String k : new String[]{"history", "notice", "profile", "invite"}) g.setting.addProperty(k, 1);
        for (String k : new String[]{"manage", "nospeak", "no_speak"}) g.setting.addProperty(k, 0);
        g.qrToken = token();
        qrTokens.put(g.qrToken, new String[]{"groupInfo", id});
        groups.put(id, g);
        return g;
    }

    private Member addMember(Group g, int uid, int role, int inviter) {
        Member m = new Member();
        m.uid = uid;
        m.role = uid == g.owner ? 1 : role;
        m.inviteId = inviter;
        m.joinTime = System.currentTimeMillis();
        g.members.put(uid, m);
        if (ws != null) ws.joinGroup(uid, g.id);
        return m;
    }

    List<String> groupIdsOf(int uid) {
        List<String> ids = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(uid)) ids.add(g.id);
        return ids;
    }

    boolean isMember(String gid, int uid) {
        Group g = groups.get(gid);
        return g != null && g.members.containsKey(uid);
    }

    // ==================== JSON shapes ====================

    private JsonObject userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("id", u.id);
        o.addProperty("account", u.account);
        o.addProperty("realname", u.realname);
        o.addProperty("displayName", u.realname);
        o.addProperty("avatar", u.avatar);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("motto", u.motto);
        o.addProperty("sex", u.sex);
        o.addProperty("name_py", u.namePy);
        o.addProperty("qrUrl", apiBase + "qr/" + u.qrToken);
        o.addProperty("role", 0);
        o.addProperty("status", 1);
        o.addProperty("p_user_id", u.pUserId);
        o.addProperty("last_login_time", u.lastLogin);
        o.addProperty("create_time", String.valueOf(u.createTime));
        return o;
    }

    private JsonObject simpleUser(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("displayName", u.realname);
        o.addProperty("realname", u.realname);
        o.addProperty("nickname", u.realname);
        o.addProperty("account", u.account);
        o.addProperty("avatar", u.avatar);
        return o;
    }

    private JsonObject userItem(User u, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", String.valueOf(u.id));
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("is_group", 0);
        o.addProperty("realname", u.realname);
        o.addProperty("displayName", displayName(viewer, u));
        o.addProperty("account", u.account);
        o.addProperty("avatar", u.avatar);
        o.addProperty("email", u.email);
        o.addProperty("name_py", u.namePy);
        o.addProperty("index", index(u));
        o.addProperty("is_online", ws.isOnline(u.id) ? 1 : 0);
        o.addProperty("friend", isFriend(viewer, u.id) ? "1" : null);
        return o;
    }

    private JsonObject groupJson(Group g, int viewer) {
        Member me = g.members.get(viewer);
        User owner = users.get(g.owner);
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("displayName", g.name);
        o.addProperty("notice", g.notice);
        o.addProperty("avatar", g.avatar);
        o.addProperty("groupUserCount", g.members.size());
        o.addProperty("owner_id", String.valueOf(g.owner));
        o.addProperty("owner_name", owner != null ? owner.realname : "");
        o.addProperty("create_time", String.valueOf(g.createTime));
        o.addProperty("role", me != null ? me.role : 0);
        o.addProperty("isJoin", me != null ? 1 : 0);
        o.add("setting", g.setting.deepCopy());
        o.addProperty("qrUrl", apiBase + "qr/" + g.qrToken);
        o.addProperty("qrExpire", "");
        return o;
    }

    private JsonObject msgJson(Msg m, int viewer) {
        User from = users.get(m.from);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.clientId != null && !m.clientId.isEmpty() ? m.clientId : String.valueOf(m.msgId));
        o.addProperty("msg_id", String.valueOf(m.msgId));
        o.addProperty("toContactId", m.to);
        o.addProperty("is_group", m.isGroup);
        o.addProperty("type", m.type);
        o.addProperty("content", m.content);
        o.addProperty("from_user", String.valueOf(m.from));
        o.add("fromUser", from != null ? simpleUser(from) : JsonNull.INSTANCE);
        o.addProperty("sendTime", m.sendTime);
        boolean read = m.isGroup == 1 ? m.from == viewer || m.readBy.contains(viewer) : m.readBy.contains(uidOf(m.to));
        o.addProperty("is_read", read ? 1 : 0);
        o.addProperty("file_cate", m.fileCate);
        o.addProperty("file_id", m.fileId);
        o.addProperty("fileSize", m.fileSize);
        o.addProperty("fileName", m.fileName);
        o.addProperty("zp_index", 0);
        o.addProperty("zp_unique_index", "");
        o.add("at", m.at.deepCopy());
        o.addProperty("status", "succeed");
        if (m.undoneType != null) {
            JsonObject ext = new JsonObject();
            boolean mine = viewer == m.from && "text".equals(m.undoneType);
            ext.addProperty("can_reedit", mine ? 1 : 0);
            if (mine) ext.addProperty("content", m.undoneContent);
            o.add("extends", ext);
        } else {
            o.add("extends", m.ext != null ? m.ext.deepCopy() : JsonNull.INSTANCE);
        }
        return o;
    }

    private static JsonObject frame(String type, JsonObject data) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.add("data", data);
        return f;
    }

    // ==================== messages ====================

    private boolean visible(Msg m, int uid) {
        if (m.deletedFor.contains(uid)) return false;
        if (m.isGroup == 1) {
            Group g = groups.get(m.to);
            Member me = g == null ? null : g.members.get(uid);
            if (me == null) return false;
            return g.setting.get("history").getAsInt() != 0 || m.sendTime >= me.joinTime;
        }
        return m.from == uid || uidOf(m.to) == uid;
    }

    private boolean inChat(Msg m, int uid, String id, int isGroup) {
        if (isGroup == 1) return m.isGroup == 1 && m.to.equals(id);
        int peer = uidOf(id);
        return m.isGroup == 0 && ((m.from == uid && uidOf(m.to) == peer) || (m.from == peer && uidOf(m.to) == uid));
    }

    private List<Msg> chat(int uid, String id, int isGroup) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : msgs) if (inChat(m, uid, id, isGroup) && visible(m, uid)) out.add(m);
        return out;
    }

    private Msg newMsg(int from, String to, int isGroup, String type, String content) {
        Msg m = new Msg();
        m.msgId = nextMsg++;
        m.from = from;
        m.to = to;
        m.isGroup = isGroup;
        m.type = type == null || type.isEmpty() ? "text" : type;
        m.content = content == null ? "" : content;
        m.fileName = "";
        m.sendTime = System.currentTimeMillis();
        return m;
    }

    private void event(Group g, int actor, String text) {
        deliver(newMsg(actor, g.id, 1, "event", text), null);
    }

    private boolean atMe(Msg m, int uid) {
        for (JsonElement e : m.at) {
            String v = e.isJsonPrimitive() ? e.getAsString() : "";
            if (v.equals(String.valueOf(uid)) || v.equals("all")) return true;
        }
        return false;
    }

    /** Stores a message, bumps the conversations of everyone in the chat and pushes it. */
    private void deliver(Msg m, String originClientId) {
        msgs.add(m);
        List<Integer> audience = new ArrayList<>();
        if (m.isGroup == 1) {
            audience.addAll(groups.get(m.to).members.keySet());
        } else {
            audience.add(m.from);
            audience.add(uidOf(m.to));
        }
        for (int uid : audience) {
            Conv c = conv(uid, m.isGroup == 1 ? m.to : String.valueOf(uid == m.from ? uidOf(m.to) : m.from));
            c.hidden = false;
            if (uid != m.from && !"event".equals(m.type)) {
                c.unread++;
                if (atMe(m, uid)) c.isAt++;
            }
        }
        if (ws == null) return;
        String type = "event".equals(m.type) ? "event" : m.isGroup == 1 ? "group" : "simple";
        JsonObject f = frame(type, msgJson(m, 0));
        if (m.isGroup == 1) {
            ws.pushGroup(m.to, f, originClientId, 0);
        } else {
            ws.pushUser(uidOf(m.to), f, null);
            ws.pushUser(m.from, f, originClientId);
        }
    }

    private void checkCanSend(int uid, String to, int isGroup) {
        if (isGroup == 1) {
            Group g = group(to);
            Member me = member(g, uid);
            int nospeak = g.setting.get("nospeak").getAsInt();
            if (me.noSpeakTime > System.currentTimeMillis() / 1000) throw err("你已被禁言");
            if ((nospeak == 1 || g.setting.get("no_speak").getAsInt() == 1) && me.role > 2) throw err("全员禁言中，仅群主和管理员可发言");
            if (nospeak == 2 && me.role != 1) throw err("全员禁言中，仅群主可发言");
        } else {
            user(uidOf(to));
            if (!isFriend(uid, uidOf(to))) throw err("对方还不是你的好友");
        }
    }

    private static JsonObject extendsOf(JsonObject b) {
        for (String k : new String[]{"extends", "extends_field"}) {
            JsonElement e = b.get(k);
            if (e == null || e.isJsonNull()) continue;
            if (e.isJsonObject()) return e.getAsJsonObject();
            if (e.isJsonPrimitive() && e.getAsString().trim().startsWith("{")) {
                try {
                    return com.google.gson.JsonParser.parseString(e.getAsString()).getAsJsonObject();
                } catch (RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    synchronized JsonObject sendMessage(int uid, JsonObject b, String originClientId) {
        String to = str(b, "toContactId");
        int isGroup = i(b, "is_group", 0);
        checkCanSend(uid, to, isGroup);
        Msg m = newMsg(uid, to, isGroup, str(b, "type"), s(b, "content"));
        m.clientId = str(b, "id");
        m.fileName = str(b, "fileName");
        m.fileSize = l(b, "fileSize", 0);
        m.fileCate = i(b, "file_cate", 0);
        m.fileId = i(b, "file_id", 0);
        m.ext = extendsOf(b);
        if (b.has("at") && b.get("at").isJsonArray()) m.at = b.getAsJsonArray("at");
        deliver(m, originClientId);
        return msgJson(m, uid);
    }

    synchronized Result getMessageList(int uid, JsonObject b) {
        String to = str(b, "toContactId");
        int isGroup = i(b, "is_group", 0);
        if ("admin_notice".equals(to)) return adminNoticeMessages(b);
        if (isGroup == 1) member(group(to), uid);
        else user(uidOf(to));
        List<Msg> all = chat(uid, to, isGroup);
        int limit = i(b, "limit", 20);
        if (limit <= 0) limit = 20;
        int page = i(b, "page", 0);
        long offset = page > 0 ? (long) (page - 1) * limit : Math.max(0, l(b, "last_id", 0));
        int end = (int) Math.max(0, all.size() - offset);
        JsonArray arr = new JsonArray();
        for (int k = Math.max(0, end - limit); k < end; k++) arr.add(msgJson(all.get(k), uid));
        return new Result(arr, all.size());
    }

    /** The system-notice conversation (toContactId "admin_notice", is_group 2): the notice as one message. */
    private Result adminNoticeMessages(JsonObject b) {
        JsonArray arr = new JsonArray();
        if (!str(adminNotice, "content").isEmpty() && i(b, "page", 1) <= 1) {
            JsonObject from = new JsonObject();
            from.addProperty("user_id", 0);
            from.addProperty("displayName", str(adminNotice, "author"));
            from.addProperty("realname", str(adminNotice, "author"));
            from.addProperty("avatar", "");
            JsonObject o = new JsonObject();
            o.addProperty("id", "notice" + str(adminNotice, "id"));
            o.addProperty("msg_id", "notice" + str(adminNotice, "id"));
            o.addProperty("toContactId", "admin_notice");
            o.addProperty("is_group", 2);
            o.addProperty("type", "text");
            o.addProperty("content", str(adminNotice, "content"));
            o.addProperty("from_user", "0");
            o.add("fromUser", from);
            o.addProperty("sendTime", l(adminNotice, "create_time", 0));
            o.addProperty("is_read", 1);
            o.add("at", new JsonArray());
            o.addProperty("status", "succeed");
            arr.add(o);
        }
        return new Result(arr, arr.size());
    }

    private Msg findMsg(String id) {
        if (id.isEmpty()) throw err("消息不存在");
        for (Msg m : msgs) if (String.valueOf(m.msgId).equals(id)) return m;
        for (Msg m : msgs) if (id.equals(m.clientId)) return m;
        throw err("消息不存在");
    }

    synchronized JsonElement forwardMessage(int uid, JsonObject b, String originClientId) {
        Msg src = findMsg(str(b, "msg_id"));
        if (!visible(src, uid)) throw err("消息不存在");
        List<String[]> targets = new ArrayList<>();
        if (!str(b, "targetContactId").isEmpty()) targets.add(new String[]{str(b, "targetContactId"), str(b, "targetIsGroup")});
        if (b.has("user_ids") && b.get("user_ids").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("user_ids")) {
                String id = e.getAsString();
                targets.add(new String[]{id, groups.containsKey(id) ? "1" : "0"});
            }
        }
        if (targets.isEmpty()) throw err("请选择转发对象");
        for (String[] t : targets) checkCanSend(uid, t[0], "1".equals(t[1]) ? 1 : 0);
        for (String[] t : targets) {
            Msg m = newMsg(uid, t[0], "1".equals(t[1]) ? 1 : 0, src.type, src.content);
            m.fileName = src.fileName;
            m.fileSize = src.fileSize;
            m.fileCate = src.fileCate;
            m.fileId = src.fileId;
            m.ext = src.ext != null ? src.ext.deepCopy() : null;
            deliver(m, originClientId);
        }
        return null;
    }

    synchronized JsonElement delMessage(int uid, JsonObject b) {
        Msg m = findMsg(str(b, "msg_id"));
        if (!visible(m, uid)) throw err("消息不存在");
        m.deletedFor.add(uid);
        return null;
    }

    synchronized JsonElement undoMessage(int uid, JsonObject b) {
        Msg m = findMsg(str(b, "id"));
        if (!visible(m, uid) || m.undoneType != null) throw err("消息不存在");
        boolean manager = m.isGroup == 1 && groups.get(m.to).members.get(uid).role <= 2;
        if (m.from != uid && !manager) throw err("只能撤回自己的消息");
        if ("event".equals(m.type)) throw err("该消息不能撤回");
        m.undoneType = m.type;
        m.undoneContent = m.content;
        m.type = "event";
        m.content = user(uid).realname + " 撤回了一条消息";
        m.ext = null;
        m.fileName = "";
        m.fileSize = 0;
        if (m.isGroup == 1) {
            ws.pushGroup(m.to, frame("undoMessage", msgJson(m, 0)), null, m.from);
        } else {
            ws.pushUser(uidOf(m.to), frame("undoMessage", msgJson(m, uidOf(m.to))), null);
        }
        ws.pushUser(m.from, frame("undoMessage", msgJson(m, m.from)), null);
        return null;
    }

    synchronized JsonElement setMsgIsRead(int uid, JsonObject b) {
        String id = str(b, "toContactId");
        int isGroup = i(b, "is_group", 0);
        conv(uid, id).unread = 0;
        for (Msg m : msgs) if (m.from != uid && inChat(m, uid, id, isGroup)) m.readBy.add(uid);
        return null;
    }

    synchronized JsonElement readAtMsg(int uid, JsonObject b) {
        conv(uid, str(b, "toContactId")).isAt = 0;
        return null;
    }

    /** enterprise/im/sendToMsg: relays a call signal to the callee as a webrtc frame. */
    synchronized JsonElement sendToMsg(int uid, JsonObject b) {
        User callee = user(uidOf(str(b, "toContactId")));
        String id = str(b, "id").isEmpty() ? "call" + nextCall++ : str(b, "id");
        JsonObject ext = new JsonObject();
        ext.addProperty("event", str(b, "event"));
        ext.addProperty("status", str(b, "status"));
        ext.addProperty("code", i(b, "code", 0));
        ext.addProperty("type", str(b, "type"));
        ext.addProperty("callTime", str(b, "callTime"));
        ext.addProperty("sdp", s(b, "sdp"));
        ext.add("iceCandidate", b.has("iceCandidate") ? b.get("iceCandidate") : JsonNull.INSTANCE);
        ext.addProperty("isMobile", 1);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("msg_id", str(b, "msg_id").isEmpty() ? id : str(b, "msg_id"));
        data.add("extends", ext);
        relayWebrtc(uid, String.valueOf(callee.id), data);
        return null;
    }

    /** Completes a webrtc data object with sender and target and pushes it to the target user. */
    synchronized void relayWebrtc(int uid, String toId, JsonObject data) {
        int to = uidOf(toId);
        if (!users.containsKey(to)) return;
        data.addProperty("toContactId", String.valueOf(to));
        data.addProperty("toUser", String.valueOf(to));
        data.addProperty("from_user", String.valueOf(uid));
        data.add("fromUser", simpleUser(users.get(uid)));
        data.addProperty("type", "webrtc");
        data.addProperty("is_group", 0);
        if (!data.has("sendTime")) data.addProperty("sendTime", System.currentTimeMillis());
        if (!data.has("content")) data.addProperty("content", "");
        ws.pushUser(to, frame("webrtc", data), null);
    }

    // ==================== auth / system ====================

    synchronized JsonObject checkCompany(JsonObject b) {
        if (!str(b, "company_id").equals(str(company, "company_id"))) throw err("企业不存在，请检查企业ID");
        return company.deepCopy();
    }

    synchronized JsonObject login(JsonObject b) {
        String account = str(b, "account");
        String password = s(b, "password");
        String code = str(b, "code");
        User u = byAccount(account);
        if (password != null && !password.isEmpty()) {
            if (u == null || !u.password.equals(password)) throw err("账号或密码错误");
        } else if (!code.isEmpty()) {
            if (u == null || !code.equals(codes.get(account))) throw err("验证码错误");
            codes.remove(account);
        } else {
            throw err("请输入密码");
        }
        String t = token();
        tokens.put(t, u.id);
        u.lastLogin = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("authToken", t);
        o.add("userInfo", userInfo(u));
        return o;
    }

    synchronized JsonElement register(JsonObject b) {
        String account = str(b, "account");
        String password = s(b, "password");
        if (account.isEmpty()) throw err("请输入账号");
        if (byAccount(account) != null) throw err("该账号已注册");
        if (password == null || password.isEmpty()) throw err("请输入密码");
        if (s(b, "repass") != null && !password.equals(s(b, "repass"))) throw err("两次输入的密码不一致");
        String code = str(b, "code");
        if (!code.isEmpty() && !code.equals(codes.remove(account))) throw err("验证码错误");
        User u = newUser(nextUser, account, password, str(b, "realname"));
        u.pUserId = users.containsKey(uidOf(str(b, "p_user_id"))) ? uidOf(str(b, "p_user_id")) : 0;
        return null;
    }

    synchronized void logout(String token) {
        tokens.remove(token);
    }

    synchronized JsonElement sendCode(JsonObject b) {
        String account = str(b, "account");
        if (account.isEmpty()) throw err("请输入账号");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(account, code);
        lastCodes.put(account, code);
        System.out.println("[qximserver] sendCode account=" + account + " type=" + str(b, "type") + " code=" + code);
        return null;
    }

    synchronized JsonObject systemInfo() {
        JsonObject o = new JsonObject();
        o.add("chatInfo", chatInfo.deepCopy());
        o.addProperty("companyName", str(company, "companyName"));
        return o;
    }

    synchronized JsonObject checkUpdate() {
        return version.deepCopy();
    }

    synchronized JsonObject verifyQr(String qrToken) {
        String[] target = qrTokens.get(qrToken);
        if (target == null || ("groupInfo".equals(target[0]) && !groups.containsKey(target[1]))) throw err("二维码无效或已过期");
        JsonObject o = new JsonObject();
        o.addProperty("action", target[0]);
        o.addProperty("id", target[1]);
        return o;
    }

    // ==================== users ====================

    synchronized JsonObject getUserInfo(int uid, JsonObject b) {
        String id = str(b, "user_id");
        User u = user(id.isEmpty() ? uid : uidOf(id));
        JsonObject o = userInfo(u);
        String nick = friends.getOrDefault(uid, Map.of()).get(u.id);
        o.addProperty("remark", nick == null ? "" : nick);
        if (nick != null) {
            JsonObject f = new JsonObject();
            f.addProperty("friend_user_id", String.valueOf(u.id));
            f.addProperty("nickname", nick);
            o.add("friend", f);
        } else {
            o.add("friend", JsonNull.INSTANCE);
        }
        return o;
    }

    synchronized JsonObject getContactInfo(int uid, JsonObject b) {
        User u = user(uidOf(str(b, "user_id")));
        JsonObject o = new JsonObject();
        o.addProperty("user_id", String.valueOf(u.id));
        o.addProperty("account", u.account);
        o.addProperty("is_online", ws.isOnline(u.id) ? 1 : 0);
        o.addProperty("avatar", u.avatar);
        o.addProperty("last_online_time", u.lastOnline);
        o.addProperty("realname", displayName(uid, u));
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        return o;
    }

    synchronized JsonElement updateUserInfo(int uid, JsonObject b) {
        User u = user(uid);
        String name = s(b, "realname") != null ? s(b, "realname") : s(b, "nickname");
        if (name != null) {
            if (name.trim().isEmpty()) throw err("昵称不能为空");
            u.realname = name.trim();
        }
        if (b.has("sex") && !b.get("sex").isJsonNull()) u.sex = i(b, "sex", u.sex);
        if (s(b, "email") != null) u.email = str(b, "email");
        if (s(b, "avatar") != null) u.avatar = str(b, "avatar");
        if (s(b, "phone") != null) u.phone = str(b, "phone");
        if (s(b, "motto") != null) u.motto = str(b, "motto");
        return null;
    }

    /** PUT auth/profile with the app's User model. */
    synchronized JsonObject updateProfile(int uid, JsonObject b) {
        User u = user(uid);
        if (!str(b, "realName").isEmpty()) u.realname = str(b, "realName");
        if (s(b, "avatar") != null) u.avatar = str(b, "avatar");
        JsonObject o = new JsonObject();
        o.addProperty("userId", String.valueOf(u.id));
        o.addProperty("realName", u.realname);
        o.addProperty("avatar", u.avatar);
        o.addProperty("account", u.account);
        o.addProperty("isFriend", false);
        return o;
    }

    synchronized JsonElement editPassword(int uid, JsonObject b) {
        User u = user(uid);
        String code = str(b, "code");
        boolean byCode = !code.isEmpty() && code.equals(codes.get(u.account));
        if (!byCode && !u.password.equals(s(b, "originalPassword"))) throw err("原密码错误");
        if (str(b, "password").isEmpty()) throw err("请输入新密码");
        if (byCode) codes.remove(u.account);
        u.password = s(b, "password");
        return null;
    }

    synchronized JsonElement editAccount(int uid, JsonObject b) {
        User u = user(uid);
        String newAccount = str(b, "new_account");
        if (!u.account.equals(str(b, "old_account"))) throw err("原账号不正确");
        if (!str(b, "code").equals(codes.get(u.account))) throw err("原账号验证码错误");
        if (newAccount.isEmpty() || byAccount(newAccount) != null) throw err("新账号不可用");
        if (!str(b, "newCode").equals(codes.get(newAccount))) throw err("新账号验证码错误");
        codes.remove(u.account);
        codes.remove(newAccount);
        u.account = newAccount;
        return null;
    }

    synchronized JsonArray searchUser(int uid, JsonObject b) {
        String kw = str(b, "keywords").toLowerCase();
        JsonArray arr = new JsonArray();
        if (kw.isEmpty()) return arr;
        for (User u : users.values()) {
            if (u.id != uid && (u.account.contains(kw) || u.realname.toLowerCase().contains(kw) || u.namePy.contains(kw))) {
                arr.add(userItem(u, uid));
            }
        }
        return arr;
    }

    // ==================== conversations ====================

    private JsonObject entry(int uid, String id, int isGroup) {
        Conv c = conv(uid, id);
        JsonObject o;
        if (isGroup == 1) {
            Group g = groups.get(id);
            o = new JsonObject();
            o.addProperty("user_id", id);
            o.addProperty("id", id);
            o.addProperty("is_group", 1);
            o.addProperty("displayName", g.name);
            o.addProperty("realname", g.name);
            o.addProperty("account", "");
            o.addProperty("avatar", g.avatar);
            o.addProperty("index", "#");
            o.addProperty("role", g.members.get(uid).role);
        } else {
            o = userItem(users.get(uidOf(id)), uid);
        }
        List<Msg> list = c.hidden ? List.of() : chat(uid, id, isGroup);
        Msg last = list.isEmpty() ? null : list.get(list.size() - 1);
        o.addProperty("type", last != null ? last.type : "");
        o.addProperty("lastContent", last != null ? last.content : "");
        o.addProperty("lastSendTime", last != null ? last.sendTime : 0);
        o.addProperty("lastImage", last != null && "image".equals(last.type) ? last.content : null);
        o.addProperty("unread", c.unread);
        o.addProperty("is_top", c.isTop);
        o.addProperty("is_notice", c.isNotice);
        o.addProperty("is_at", c.isAt);
        return o;
    }

    private int pendingApplies(int uid) {
        int n = 0;
        for (Apply a : applies) if (a.to == uid && a.status == 0) n++;
        return n;
    }

    synchronized Result getContacts(int uid) {
        List<JsonObject> list = new ArrayList<>();
        for (int f : friends.getOrDefault(uid, Map.of()).keySet()) list.add(entry(uid, String.valueOf(f), 0));
        for (String gid : groupIdsOf(uid)) list.add(entry(uid, gid, 1));
        list.sort(Comparator.<JsonObject>comparingInt(o -> -o.get("is_top").getAsInt())
                .thenComparingLong(o -> -o.get("lastSendTime").getAsLong()));
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        return new Result(arr, pendingApplies(uid));
    }

    private Conv chatConv(int uid, JsonObject b) {
        String id = str(b, "id");
        if (i(b, "is_group", 0) == 1) member(group(id), uid);
        else user(uidOf(id));
        return conv(uid, id);
    }

    synchronized JsonElement delChat(int uid, JsonObject b) {
        Conv c = chatConv(uid, b);
        c.hidden = true;
        c.unread = 0;
        c.isAt = 0;
        return null;
    }

    synchronized JsonElement setChatTop(int uid, JsonObject b) {
        chatConv(uid, b).isTop = i(b, "is_top", 0) == 1 ? 1 : 0;
        return null;
    }

    synchronized JsonElement setNotice(int uid, JsonObject b) {
        chatConv(uid, b).isNotice = i(b, "is_notice", 1) == 0 ? 0 : 1;
        return null;
    }

    synchronized JsonElement updateCard(int uid, JsonObject b) {
        String id = str(b, "id");
        if (i(b, "is_group", 0) == 1) {
            member(group(id), uid).card = str(b, "content");
        } else {
            if (!isFriend(uid, uidOf(id))) throw err("好友不存在");
            friends.get(uid).put(uidOf(id), str(b, "content"));
        }
        return null;
    }

    synchronized JsonElement adminNotice() {
        return str(adminNotice, "content").isEmpty() ? null : adminNotice.deepCopy();
    }

    // ==================== friends ====================

    private JsonObject applyJson(Apply a, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("friend_id", a.id);
        o.addProperty("user_id", String.valueOf(a.to));
        o.addProperty("remark", a.remark);
        o.addProperty("createTime", a.createTime);
        o.addProperty("create_user_id", String.valueOf(a.from));
        o.addProperty("status", a.status);
        o.add("create_user_info", userItem(users.get(a.from), viewer));
        o.add("user_id_info", userItem(users.get(a.to), viewer));
        return o;
    }

    synchronized JsonElement friendAdd(int uid, JsonObject b) {
        User target = user(uidOf(str(b, "user_id")));
        if (target.id == uid) throw err("不能添加自己为好友");
        if (isFriend(uid, target.id)) throw err("对方已经是你的好友");
        Apply a = null;
        for (Apply x : applies) if (x.from == uid && x.to == target.id && x.status == 0) a = x;
        if (a == null) {
            a = new Apply();
            a.id = String.valueOf(nextApply++);
            a.from = uid;
            a.to = target.id;
            applies.add(a);
        }
        a.remark = str(b, "remark");
        a.createTime = System.currentTimeMillis();
        return null;
    }

    synchronized Result friendIndex(int uid, JsonObject b) {
        boolean mine = i(b, "is_mine", 0) == 1;
        List<JsonObject> all = new ArrayList<>();
        for (int k = applies.size() - 1; k >= 0; k--) {
            Apply a = applies.get(k);
            if ((mine ? a.from : a.to) == uid) all.add(applyJson(a, uid));
        }
        return new Result(page(all, b, 20), all.size());
    }

    synchronized JsonElement friendUpdate(int uid, JsonObject b) {
        Apply a = null;
        for (Apply x : applies) if (x.id.equals(str(b, "friend_id")) && x.to == uid) a = x;
        if (a == null) throw err("好友申请不存在");
        if (a.status != 0) throw err("该申请已处理");
        if (i(b, "status", 0) != 1) {
            a.status = 2;
            return null;
        }
        for (Apply x : applies) {
            if (x.status == 0 && ((x.from == a.from && x.to == a.to) || (x.from == a.to && x.to == a.from))) x.status = 1;
        }
        makeFriends(a.from, a.to);
        conv(a.from, String.valueOf(a.to)).hidden = false;
        conv(a.to, String.valueOf(a.from)).hidden = false;
        deliver(newMsg(a.to, String.valueOf(a.from), 0, "event", "我们已经是好友了，开始聊天吧"), null);
        ws.pushUser(a.from, frame("friendPass", friendData(a, a.from, a.to)), null);
        ws.pushUser(a.to, frame("agreeFriend", friendData(a, a.to, a.from)), null);
        return null;
    }

    private JsonObject friendData(Apply a, int viewer, int peer) {
        User p = users.get(peer);
        JsonObject o = new JsonObject();
        o.addProperty("friend_id", a.id);
        o.addProperty("user_id", String.valueOf(p.id));
        o.addProperty("realname", displayName(viewer, p));
        o.addProperty("avatar", p.avatar);
        o.addProperty("account", p.account);
        return o;
    }

    synchronized JsonElement friendSetNickname(int uid, JsonObject b) {
        int f = uidOf(str(b, "friend_id"));
        if (!isFriend(uid, f)) throw err("好友不存在");
        friends.get(uid).put(f, str(b, "nickname"));
        return null;
    }

    synchronized JsonElement friendDel(int uid, JsonObject b) {
        int f = uidOf(str(b, "id"));
        if (!isFriend(uid, f)) throw err("好友不存在");
        friends.get(uid).remove(f);
        friends.get(f).remove(uid);
        return null;
    }

    // ==================== groups ====================

    private Member manager(Group g, int uid) {
        Member me = member(g, uid);
        if (me.role > 2) throw err("仅群主和管理员可操作");
        return me;
    }

    private Member owner(Group g, int uid) {
        Member me = member(g, uid);
        if (me.role != 1) throw err("仅群主可操作");
        return me;
    }

    private void pushAddGroup(Group g, int uid) {
        conv(uid, g.id).hidden = false;
        ws.pushUser(uid, frame("addGroup", entry(uid, g.id, 1)), null);
    }

    synchronized Result getGroupList(int uid, JsonObject b) {
        int type = i(b, "type", 0);
        List<JsonObject> all = new ArrayList<>();
        for (Group g : groups.values()) {
            Member me = g.members.get(uid);
            if (me != null && (type == 0 || me.role == type)) all.add(groupJson(g, uid));
        }
        return new Result(page(all, b, 200), all.size());
    }

    synchronized JsonObject groupAdd(int uid, JsonObject b) {
        User me = user(uid);
        List<Integer> ids = new ArrayList<>();
        if (b.has("user_ids") && b.get("user_ids").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("user_ids")) {
                int id = uidOf(e.getAsString());
                if (users.containsKey(id) && id != uid && !ids.contains(id)) ids.add(id);
            }
        }
        if (ids.isEmpty()) throw err("请选择群成员");
        String name = str(b, "name");
        if (name.isEmpty()) {
            StringBuilder sb = new StringBuilder(me.realname);
            for (int k = 0; k < Math.min(2, ids.size()); k++) sb.append("、").append(users.get(ids.get(k)).realname);
            name = sb.toString();
        }
        String gid = "g" + nextGroup++;
        while (groups.containsKey(gid)) gid = "g" + nextGroup++;
        Group g = newGroup(gid, name, uid);
        if (!str(b, "avatar").isEmpty()) g.avatar = str(b, "avatar");
        addMember(g, uid, 1, uid);
        for (int id : ids) addMember(g, id, 3, uid);
        event(g, uid, me.realname + " 创建了群聊");
        for (int id : g.members.keySet()) pushAddGroup(g, id);
        return groupJson(g, uid);
    }

    synchronized JsonObject groupInfo(int uid, JsonObject b) {
        return groupJson(group(str(b, "group_id")), uid);
    }

    synchronized Result groupUserList(int uid, JsonObject b) {
        Group g = group(str(b, "group_id"));
        List<Member> ms = new ArrayList<>(g.members.values());
        ms.sort(Comparator.<Member>comparingInt(m -> m.role).thenComparingLong(m -> m.joinTime));
        List<JsonObject> all = new ArrayList<>();
        for (Member m : ms) {
            User u = users.get(m.uid);
            JsonObject info = new JsonObject();
            info.addProperty("id", u.id);
            info.addProperty("account", u.account);
            info.addProperty("avatar", u.avatar);
            info.addProperty("name_py", u.namePy);
            info.addProperty("displayName", m.card != null && !m.card.isEmpty() ? m.card : displayName(uid, u));
            JsonObject o = new JsonObject();
            o.addProperty("id", all.size() + 1);
            o.addProperty("group_id", g.id);
            o.addProperty("user_id", String.valueOf(u.id));
            o.addProperty("invite_id", String.valueOf(m.inviteId));
            o.addProperty("role", m.role);
            o.addProperty("create_time", String.valueOf(m.joinTime));
            o.addProperty("status", 1);
            o.addProperty("no_speak_time", m.noSpeakTime > System.currentTimeMillis() / 1000 ? m.noSpeakTime : 0);
            o.add("userInfo", info);
            all.add(o);
        }
        return new Result(page(all, b, 20), all.size());
    }

    synchronized JsonElement editGroupName(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        manager(g, uid);
        String name = str(b, "displayName");
        if (name.isEmpty()) throw err("群名称不能为空");
        g.name = name;
        event(g, uid, user(uid).realname + " 修改群名为“" + name + "”");
        return null;
    }

    synchronized JsonElement setGroupNotice(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        manager(g, uid);
        g.notice = str(b, "notice");
        return null;
    }

    synchronized JsonElement groupSetting(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        manager(g, uid);
        JsonObject s = b.has("setting") && b.get("setting").isJsonObject() ? b.getAsJsonObject("setting") : new JsonObject();
        for (String k : g.setting.keySet()) {
            if (s.has(k) && !s.get(k).isJsonNull()) g.setting.addProperty(k, i(s, k, 0));
        }
        return null;
    }

    synchronized JsonElement addGroupUser(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        Member me = member(g, uid);
        if (me.role > 2 && g.setting.get("invite").getAsInt() == 0) throw err("仅群主和管理员可邀请成员");
        List<Integer> added = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (b.has("user_ids") && b.get("user_ids").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("user_ids")) {
                int id = uidOf(e.getAsString());
                if (!users.containsKey(id) || g.members.containsKey(id)) continue;
                addMember(g, id, 3, uid);
                added.add(id);
                names.add(users.get(id).realname);
            }
        }
        if (added.isEmpty()) throw err("所选用户已在群聊中");
        event(g, uid, user(uid).realname + " 邀请 " + String.join("、", names) + " 加入了群聊");
        for (int id : added) pushAddGroup(g, id);
        return null;
    }

    private void removeMember(Group g, int target, int actor, String text) {
        g.members.remove(target);
        ws.leaveGroup(target, g.id);
        event(g, actor, text);
        Msg last = msgs.get(msgs.size() - 1);
        ws.pushUser(target, frame("event", msgJson(last, target)), null);
    }

    synchronized JsonElement removeUser(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        Member me = member(g, uid);
        int target = uidOf(str(b, "user_id"));
        if (target == uid) {
            if (me.role == 1) throw err("群主不能退出群聊，请先转让群主");
            removeMember(g, uid, uid, user(uid).realname + " 退出了群聊");
            return null;
        }
        Member t = g.members.get(target);
        if (t == null) throw err("该用户不在群聊中");
        if (me.role >= t.role) throw err("无权移除该成员");
        removeMember(g, target, uid, user(uid).realname + " 将 " + user(target).realname + " 移出了群聊");
        return null;
    }

    synchronized JsonElement setManager(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        owner(g, uid);
        Member t = g.members.get(uidOf(str(b, "user_id")));
        int role = i(b, "role", 3);
        if (t == null || t.role == 1) throw err("该用户不能设置为管理员");
        if (role != 2 && role != 3) throw err("角色无效");
        t.role = role;
        return null;
    }

    synchronized JsonElement setNoSpeak(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        Member me = manager(g, uid);
        Member t = g.members.get(uidOf(str(b, "user_id")));
        if (t == null || t.role <= me.role) throw err("无权禁言该成员");
        long[] timers = {0, 600, 3600, 10800, 86400};
        int timer = i(b, "noSpeakTimer", 0);
        long secs = timer > 0 && timer < timers.length ? timers[timer] : i(b, "noSpeakDay", 0) * 86400L;
        t.noSpeakTime = secs > 0 ? System.currentTimeMillis() / 1000 + secs : 0;
        return null;
    }

    synchronized JsonElement changeOwner(int uid, JsonObject b) {
        Group g = group(str(b, "id"));
        Member me = owner(g, uid);
        Member t = g.members.get(uidOf(str(b, "user_id")));
        if (t == null || t == me) throw err("请选择其他群成员");
        me.role = 3;
        t.role = 1;
        g.owner = t.uid;
        event(g, uid, user(uid).realname + " 将群主转让给了 " + user(t.uid).realname);
        return null;
    }

    synchronized JsonElement clearGroupMessage(int uid, JsonObject b) {
        Group g = group(str(b, "group_id"));
        owner(g, uid);
        msgs.removeIf(m -> m.isGroup == 1 && m.to.equals(g.id));
        for (int id : g.members.keySet()) {
            Conv c = conv(id, g.id);
            c.unread = 0;
            c.isAt = 0;
        }
        return null;
    }

    synchronized JsonElement removeGroup(int uid, JsonObject b) {
        Group g = group(str(b, "group_id"));
        owner(g, uid);
        event(g, uid, "群聊已被群主解散");
        groups.remove(g.id);
        qrTokens.remove(g.qrToken);
        msgs.removeIf(m -> m.isGroup == 1 && m.to.equals(g.id));
        for (int id : g.members.keySet()) convs.getOrDefault(id, new HashMap<>()).remove(g.id);
        ws.dropGroup(g.id);
        return null;
    }

    synchronized JsonElement joinGroup(int uid, JsonObject b) {
        Group g = group(str(b, "group_id"));
        if (g.members.containsKey(uid)) return null;
        if (g.setting.get("invite").getAsInt() == 0) throw err("该群已关闭加群");
        String message = str(b, "message");
        int inviter = message.startsWith("inviteUid=") ? uidOf(message.substring("inviteUid=".length())) : 0;
        addMember(g, uid, 3, inviter);
        event(g, uid, user(uid).realname + " 加入了群聊");
        pushAddGroup(g, uid);
        return null;
    }

    synchronized JsonArray getAllUser(int uid) {
        JsonArray arr = new JsonArray();
        for (User u : users.values()) arr.add(userItem(u, uid));
        return arr;
    }

    synchronized void setGroupAvatar(int uid, String gid, String url) {
        Group g = group(gid);
        manager(g, uid);
        g.avatar = url;
    }

    // ==================== emoji ====================

    private List<Emoji> emojis(int uid) {
        return user(uid).emojis;
    }

    private Emoji emoji(int uid, String id) {
        for (Emoji e : emojis(uid)) if (e.id.equals(id)) return e;
        throw err("表情不存在");
    }

    synchronized Result emojiIndex(int uid, JsonObject b) {
        List<JsonObject> all = new ArrayList<>();
        List<Emoji> list = emojis(uid);
        for (int k = 0; k < list.size(); k++) {
            Emoji e = list.get(k);
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id);
            o.addProperty("url", e.url);
            o.addProperty("src", e.url);
            o.addProperty("name", e.name);
            o.addProperty("position", k);
            o.addProperty("create_time", String.valueOf(e.createTime));
            all.add(o);
        }
        return new Result(page(all, b, 60), all.size());
    }

    synchronized JsonElement emojiAdd(int uid, JsonObject b) {
        if (str(b, "url").isEmpty()) throw err("表情地址不能为空");
        Emoji e = new Emoji();
        e.id = String.valueOf(nextEmoji++);
        e.url = str(b, "url");
        e.name = str(b, "name");
        e.createTime = System.currentTimeMillis();
        emojis(uid).add(e);
        return null;
    }

    synchronized JsonElement emojiMove(int uid, JsonObject b) {
        Emoji e = emoji(uid, str(b, "emoji_id"));
        List<Emoji> list = emojis(uid);
        list.remove(e);
        list.add(Math.max(0, Math.min(list.size(), i(b, "position", 0))), e);
        return null;
    }

    synchronized JsonElement emojiDel(int uid, JsonObject b) {
        emojis(uid).remove(emoji(uid, str(b, "emoji_id")));
        return null;
    }

    // ==================== presence ====================

    /** Called by Ws when a user's first session binds or the last one goes away. */
    void presence(int uid, boolean online) {
        User u = users.get(uid);
        if (u == null) return;
        if (!online) u.lastOnline = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("id", uid);
        data.addProperty("is_online", online ? 1 : 0);
        for (int f : friends.getOrDefault(uid, Map.of()).keySet()) ws.pushUser(f, frame(online ? "isOnline" : "offline", data), null);
    }

    // ==================== AMap place service ====================

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static JsonObject amapFail(String info) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "0");
        o.addProperty("info", info);
        o.addProperty("infocode", "20000");
        return o;
    }

    private static JsonObject poi(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(p, "id"));
        o.addProperty("name", str(p, "name"));
        o.addProperty("type", str(p, "type"));
        o.addProperty("address", str(p, "address"));
        o.addProperty("location", str(p, "lng") + "," + str(p, "lat"));
        o.addProperty("pname", str(p, "province"));
        o.addProperty("cityname", str(p, "city"));
        o.addProperty("adname", str(p, "district"));
        return o;
    }

    /** /v3/geocode/regeo: address of the nearest seeded place, and the places within the radius. */
    JsonObject regeo(Map<String, String> q) {
        String[] loc = q.getOrDefault("location", "").split(",");
        double lng, lat;
        try {
            lng = Double.parseDouble(loc[0]);
            lat = Double.parseDouble(loc[1]);
        } catch (RuntimeException e) {
            return amapFail("INVALID_PARAMS");
        }
        double radius = 1000;
        try {
            radius = Double.parseDouble(q.getOrDefault("radius", "1000"));
        } catch (NumberFormatException ignored) {
        }
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : places) sorted.add(e.getAsJsonObject());
        sorted.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble())));
        JsonObject rc = new JsonObject();
        JsonObject comp = new JsonObject();
        JsonObject street = new JsonObject();
        JsonArray pois = new JsonArray();
        if (!sorted.isEmpty()) {
            JsonObject p = sorted.get(0);
            rc.addProperty("formatted_address", str(p, "province") + (str(p, "city").equals(str(p, "province")) ? "" : str(p, "city"))
                    + str(p, "district") + str(p, "street") + str(p, "number"));
            comp.addProperty("country", "中国");
            comp.addProperty("province", str(p, "province"));
            comp.addProperty("city", str(p, "city"));
            comp.addProperty("district", str(p, "district"));
            street.addProperty("street", str(p, "street"));
            street.addProperty("number", str(p, "number"));
            street.addProperty("location", str(p, "lng") + "," + str(p, "lat"));
            street.addProperty("distance", String.valueOf(Math.round(distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble()))));
        } else {
            rc.addProperty("formatted_address", "");
        }
        // The places are sorted by distance, so the loop stops at the first one outside the
        // radius. The pois therefore hold only seeded places within that distance, not AMap's
        // point-of-interest data.
        for (JsonObject p : sorted) {
            double d = distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (d > radius) break;
            JsonObject o = poi(p);
            o.addProperty("distance", String.valueOf(Math.round(d)));
            pois.add(o);
        }
        comp.add("streetNumber", street);
        rc.add("addressComponent", comp);
        rc.add("pois", pois);
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("info", "OK");
        o.addProperty("infocode", "10000");
        o.add("regeocode", rc);
        return o;
    }

    /** /v3/place/text: seeded places whose name, address or type contains the keyword. */
    JsonObject placeText(Map<String, String> q) {
        String kw = q.getOrDefault("keywords", "").trim().toLowerCase();
        if (kw.isEmpty()) return amapFail("INVALID_PARAMS");
        int offset = 20, pageNo = 1;
        try {
            offset = Math.max(1, Integer.parseInt(q.getOrDefault("offset", "20")));
            pageNo = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            if ((str(p, "name") + "|" + str(p, "address") + "|" + str(p, "type")).toLowerCase().contains(kw)) hits.add(p);
        }
        JsonArray pois = new JsonArray();
        for (int k = (pageNo - 1) * offset; k < hits.size() && k < pageNo * offset; k++) pois.add(poi(hits.get(k)));
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("info", "OK");
        o.addProperty("infocode", "10000");
        o.addProperty("count", String.valueOf(hits.size()));
        o.add("pois", pois);
        return o;
    }
}
