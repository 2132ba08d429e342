// Replacement for the xBase API and the account server: accounts, sessions, bases, files, members, messages.
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** State lives in memory; every method is synchronized on this object. */
class XBaseApi {
    private static final int PAGE = 20;
    private final ReplacementServer server;
    private final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Base> bases = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    private int nextId = 1000;

    XBaseApi(ReplacementServer server) {
        this.server = server;
    }

    static final class Account {
        String uid, email, password, sid, nickname = "", avatar = "", birthday = "", token = "";
        long signedIn;
        int gender = 1, nLiked, nSaved;
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    static final class Base {
        String id, code, name, desc = "", ownerId, thumb = "";
        boolean authUpload, authPublic;
        /** Set by the operator: non-admins must share the base before opening more than a few files. */
        boolean needShare;
        int visitors, baseType;
        /** Member uid → time (ms) until which their uploads to this base are refused. */
        final Map<String, Long> mutedUntil = new LinkedHashMap<>();
        /** Member uid → role (1 joined, 2 admin). */
        final Map<String, Integer> members = new LinkedHashMap<>();
        /** Members who moved this base to their private list. */
        final List<String> privateFor = new ArrayList<>();
        final List<String> files = new ArrayList<>();
    }

    static final class Item {
        String id, name = "", desc = "", ownerId, baseId, file, thumb, hash;
        int type, nLike, nSave, nShare;
        long length, videoLength, tsUpload;
        List<Integer> wh = new ArrayList<>();
        final List<String> likedBy = new ArrayList<>();
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> refuse(String reason) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("reason", reason);
        return m;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    synchronized Base base(String id) {
        return bases.get(id);
    }

    /** Whether an admin's "delete and mute" still bars this member from uploading to the base. */
    synchronized boolean muted(String baseId, String uid) {
        Base b = bases.get(baseId);
        return b != null && b.mutedUntil.getOrDefault(uid, 0L) > System.currentTimeMillis();
    }

    /** The sign is MD5("seq_sid") with the sid of X-Leo-userid's session. */
    synchronized boolean signed(ReplacementServer.Request req) {
        Account a = accounts.get(req.header("X-Leo-userid"));
        return a != null && a.sid != null
                && ReplacementServer.md5(req.header("X-Leo-seq") + "_" + a.sid).equals(req.header("X-Leo-sign"));
    }

    /** The caller's account, or null when no user id is sent; throws Unsigned when the sign is wrong. */
    private Account caller(ReplacementServer.Request req) {
        if (req.header("X-Leo-userid") == null) {
            return null;
        }
        if (!signed(req)) {
            throw new Unsigned();
        }
        return accounts.get(req.header("X-Leo-userid"));
    }

    private static final class Unsigned extends RuntimeException {
    }

    // ---------------------------------------------------------------- account server

    synchronized Map<String, Object> account(ReplacementServer.Request req) {
        JsonObject body = req.json();
        switch (req.path) {
            case "/account/sign_up": {
                String email = str(body, "email");
                if (email.isEmpty() || str(body, "password").isEmpty()) {
                    return refuse("461");
                }
                if (accountsByEmail.containsKey(email)) {
                    return refuse("460");
                }
                Account a = new Account();
                a.uid = newId();
                a.email = email;
                a.password = str(body, "password");
                accountsByEmail.put(email, a);
                accounts.put(a.uid, a);
                return ok(signIn(a));
            }
            case "/account/sign_in": {
                if (body.has("src")) {
                    String key = str(body, "src") + ":" + str(body, "uid");
                    Account a = accountsByEmail.get(key);
                    if (a == null) {
                        a = new Account();
                        a.uid = newId();
                        a.email = key;
                        a.nickname = str(body, "nickname");
                        a.avatar = str(body, "avatar");
                        accountsByEmail.put(key, a);
                        accounts.put(a.uid, a);
                    }
                    return ok(signIn(a));
                }
                Account a = accountsByEmail.get(str(body, "email"));
                if (a == null) {
                    return refuse("404");
                }
                if (!a.password.equals(str(body, "password"))) {
                    return refuse("462");
                }
                return ok(signIn(a));
            }
            case "/account/reset": {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("ok", accountsByEmail.containsKey(str(body, "email")));
                return ok(d);
            }
            default:
                break;
        }
        Account a = bySession(req.header("X-Leo-Session"));
        if (a == null) {
            return refuse("463");
        }
        if (req.path.equals("/account/gen_jwt")) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("jwt", jwt(a));
            return ok(d);
        }
        if (req.path.equals("/account/user_info")) {
            if (body.has("newPassword")) {
                if (!a.password.equals(str(body, "oldPassword"))) {
                    return refuse("462");
                }
                a.password = str(body, "newPassword");
            }
            if (body.has("nickname")) {
                a.nickname = str(body, "nickname");
            }
            if (body.has("gender")) {
                a.gender = Integer.parseInt(str(body, "gender"));
            }
            if (body.has("birthday")) {
                a.birthday = str(body, "birthday");
            }
            if (body.has("aid")) {
                a.avatar = str(body, "aid").startsWith("http") ? str(body, "aid") : ReplacementServer.FILES + str(body, "aid") + ".png";
            }
            return ok(accountJson(a));
        }
        return refuse("404");
    }

    /** A Firebase custom token: a JWT whose payload names the account's uid; one token per sign-in. */
    private static String jwt(Account a) {
        // Unlike a real Firebase custom token, which is signed with RS256 using a service
        // account's private key and carries iss, sub, aud, iat and exp claims besides uid, this
        // stub builds a header that names HS256, puts only uid and iat (signedIn in seconds) in
        // the payload, and uses as its third part the md5 helper's result over the dot-joined head
        // and body followed by the account's session id.
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String body = b64.encodeToString(("{\"uid\":\"" + a.uid + "\",\"iat\":" + a.signedIn / 1000 + "}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return head + "." + body + "." + ReplacementServer.md5(head + "." + body + a.sid);
    }

    private Account bySession(String sid) {
        for (Account a : accounts.values()) {
            if (sid != null && sid.equals(a.sid)) {
                return a;
            }
        }
        return null;
    }

    private Map<String, Object> signIn(Account a) {
        a.sid = UUID.randomUUID().toString();
        a.signedIn = System.currentTimeMillis();
        return accountJson(a);
    }

    private Map<String, Object> accountJson(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sid", a.sid);
        m.put("uid", a.uid);
        m.put("email", a.email);
        m.put("gender", a.gender);
        m.put("nickname", a.nickname);
        m.put("readUploadRatio", 10);
        m.put("avatar", a.avatar);
        m.put("nLiked", a.nLiked);
        m.put("nSaved", a.nSaved);
        m.put("birthday", a.birthday);
        return m;
    }

    synchronized String pushToken(String uid) {
        Account a = accounts.get(uid);
        return a == null ? null : a.token;
    }

    synchronized void setAvatar(String uid, String url) {
        Account a = accounts.get(uid);
        if (a != null) {
            a.avatar = url;
        }
    }

    synchronized void addFile(String baseId, String uid, String hash, JsonObject meta) {
        Base b = bases.get(baseId);
        if (b == null) {
            return;
        }
        Item item = new Item();
        item.id = newId();
        item.baseId = baseId;
        item.ownerId = uid;
        item.type = meta.has("type") ? meta.get("type").getAsInt() : 0;
        item.desc = str(meta, "desc");
        item.length = meta.has("file_size") ? meta.get("file_size").getAsLong() : 0;
        item.videoLength = meta.has("video_length") ? meta.get("video_length").getAsLong() : 0;
        if (meta.has("wh")) {
            for (JsonElement e : meta.getAsJsonArray("wh")) {
                item.wh.add(e.getAsInt());
            }
        }
        item.hash = hash;
        item.file = ReplacementServer.FILES + hash;
        item.thumb = server.files.containsKey(hash + ".thumb") ? item.file + ".thumb" : item.file;
        item.tsUpload = System.currentTimeMillis() / 1000;
        items.put(item.id, item);
        b.files.add(0, item.id);
        b.thumb = item.thumb;
    }

    // ---------------------------------------------------------------- xBase API

    synchronized Map<String, Object> handle(ReplacementServer.Request req) {
        Account me;
        try {
            me = caller(req);
        } catch (Unsigned e) {
            return refuse("401");
        }
        JsonObject body = req.json();
        Map<String, String> q = req.query;
        switch (req.path) {
            case "/bases/index": {
                List<Object> list = new ArrayList<>();
                if (q.containsKey("category")) {
                    int page = Integer.parseInt(q.getOrDefault("page", "1"));
                    List<Base> open = new ArrayList<>();
                    for (Base b : bases.values()) {
                        if (b.authPublic) {
                            open.add(b);
                        }
                    }
                    for (int i = (page - 1) * PAGE; i < Math.min(open.size(), page * PAGE); i++) {
                        list.add(baseJson(open.get(i), me));
                    }
                } else if (me != null) {
                    boolean wantPrivate = "1".equals(q.get("private"));
                    for (Base b : bases.values()) {
                        if (b.members.containsKey(me.uid) && b.privateFor.contains(me.uid) == wantPrivate) {
                            list.add(baseJson(b, me));
                        }
                    }
                }
                return ok(map("list", list));
            }
            case "/bases/show":
                return showBase(q, me);
            case "/bases/new": {
                if (me == null) {
                    return refuse("401");
                }
                JsonObject data = body.getAsJsonObject("data");
                Base b = new Base();
                b.id = newId();
                b.code = newCode();
                b.name = str(data, "name");
                b.desc = str(data, "desc");
                b.authUpload = data.has("authUpload") && data.get("authUpload").getAsBoolean();
                b.authPublic = data.has("authPublic") && data.get("authPublic").getAsBoolean();
                b.baseType = data.has("baseType") ? data.get("baseType").getAsInt() : 0;
                b.ownerId = me.uid;
                b.members.put(me.uid, 2);
                bases.put(b.id, b);
                return ok(baseJson(b, me));
            }
            case "/members/index": {
                Base b = bases.get(q.get("bid"));
                if (b == null) {
                    return refuse("410");
                }
                List<Object> list = new ArrayList<>();
                for (String uid : b.members.keySet()) {
                    list.add(memberJson(accounts.get(uid)));
                }
                Map<String, Object> d = map("list", list);
                d.put("info", baseJson(b, me));
                return ok(d);
            }
            case "/members/show": {
                Account a = accounts.get(q.get("uid"));
                if (a == null) {
                    return refuse("404");
                }
                List<Object> list = new ArrayList<>();
                for (Base b : bases.values()) {
                    if (b.members.containsKey(a.uid) && !b.privateFor.contains(a.uid)) {
                        list.add(baseJson(b, me));
                    }
                }
                Map<String, Object> d = map("list", list);
                d.put("info", memberJson(a));
                return ok(d);
            }
            case "/squares/show": {
                List<Object> list = new ArrayList<>();
                for (Base b : bases.values()) {
                    if (b.authPublic) {
                        list.add(baseJson(b, me));
                    }
                }
                Map<String, Object> d = map("bases", list);
                d.put("country", q.getOrDefault("country", ""));
                d.put("banners", new ArrayList<>());
                d.put("categories", server.categories());
                return ok(d);
            }
            case "/bases/recommend": {
                List<Object> list = new ArrayList<>();
                for (Base b : bases.values()) {
                    if (b.ownerId.equals(q.get("ownerid")) && b.authPublic) {
                        Map<String, Object> r = map("name", b.name);
                        r.put("code", b.code);
                        list.add(r);
                    }
                }
                Map<String, Object> d = map("list", list);
                d.put("lastesttime", System.currentTimeMillis());
                d.put("text", server.configValue("star_greeting").getAsString());
                return ok(d);
            }
            case "/files/show": {
                Item item = items.get(q.get("id"));
                return item == null ? refuse("404") : ok(resourceJson(item, me));
            }
            default:
                break;
        }
        if (me == null) {
            return refuse("401");
        }
        if (req.path.startsWith("/bases/")) {
            return baseOperation(req.path.substring(7), body, me);
        }
        if (req.path.startsWith("/files/")) {
            return fileOperation(req.path.substring(7), body, me);
        }
        switch (req.path) {
            case "/messages/index": {
                // Newest first, keyed as the app's inbox item (ChatMessage) names its fields.
                List<Object> list = new ArrayList<>(me.messages);
                java.util.Collections.reverse(list);
                return ok(map("list", list));
            }
            case "/messages/register":
                me.token = str(body, "reg");
                return ok("");
            case "/messages/delete": {
                // Acknowledges the inbox up to mid: that message and all older ones are dropped.
                int upTo = -1;
                for (int i = 0; i < me.messages.size(); i++) {
                    if (str(body, "mid").equals(me.messages.get(i).get("serverId"))) {
                        upTo = i;
                    }
                }
                me.messages.subList(0, upTo + 1).clear();
                return ok("");
            }
            case "/messages/new": {
                Account to = accounts.get(str(body, "to"));
                if (to == null) {
                    return refuse("404");
                }
                JsonObject c = body.has("content") && body.get("content").isJsonObject() ? body.getAsJsonObject("content") : new JsonObject();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("serverId", newId());
                m.put("msgType", body.has("msgType") ? body.get("msgType").getAsInt() : 0);
                m.put("time", body.has("ts") ? body.get("ts").getAsLong() : System.currentTimeMillis());
                m.put("myUid", to.uid);
                m.put("mUserId", str(c, "uid"));
                m.put("mNickName", str(c, "name"));
                m.put("mUserImg", str(c, "avatar"));
                m.put("fileId", str(c, "fileid"));
                m.put("mThumbnail", str(c, "thumb"));
                m.put("mAssetType", c.has("assettype") ? c.get("assettype").getAsInt() : 0);
                m.put("baseId", str(c, "baseid"));
                m.put("baseName", str(c, "basename"));
                m.put("isOwner", c.has("isOwner") && c.get("isOwner").getAsBoolean());
                m.put("reportContent", str(c, "reportReason"));
                to.messages.add(m);
                return ok("");
            }
            default:
                return refuse("404");
        }
    }

    private Map<String, Object> baseOperation(String op, JsonObject body, Account me) {
        Base b = bases.get(str(body, "bid"));
        if (b == null) {
            return refuse("410");
        }
        switch (op) {
            case "update": {
                JsonObject data = body.getAsJsonObject("data");
                if (data.has("isPrivate")) {
                    if (!b.members.containsKey(me.uid)) {
                        return refuse("404");
                    }
                    b.privateFor.remove(me.uid);
                    if (data.get("isPrivate").getAsBoolean()) {
                        b.privateFor.add(me.uid);
                    }
                }
                if (data.has("name") || data.has("desc")) {
                    if (!me.uid.equals(b.ownerId)) {
                        return refuse("403");
                    }
                    b.name = data.has("name") ? str(data, "name") : b.name;
                    b.desc = data.has("desc") ? str(data, "desc") : b.desc;
                    b.authUpload = data.has("authUpload") ? data.get("authUpload").getAsBoolean() : b.authUpload;
                    b.authPublic = data.has("authPublic") ? data.get("authPublic").getAsBoolean() : b.authPublic;
                }
                return ok(baseJson(b, me));
            }
            case "join":
                b.members.putIfAbsent(me.uid, 1);
                return ok(baseJson(b, me));
            case "quit":
                if (me.uid.equals(b.ownerId)) {
                    return refuse("403");
                }
                b.members.remove(me.uid);
                b.privateFor.remove(me.uid);
                return ok(baseJson(b, me));
            case "delete":
                if (!me.uid.equals(b.ownerId)) {
                    return refuse("403");
                }
                bases.remove(b.id);
                return ok(baseJson(b, me));
            case "report": {
                Map<String, Object> r = map("bid", b.id);
                r.put("issue", str(body.getAsJsonObject("data"), "issue"));
                r.put("by", me.uid);
                reports.add(r);
                return ok(baseJson(b, me));
            }
            default:
                return refuse("404");
        }
    }

    private Map<String, Object> fileOperation(String op, JsonObject body, Account me) {
        Item item = items.get(str(body, "fid"));
        if (item == null) {
            return refuse("404");
        }
        switch (op) {
            case "like": {
                boolean like = body.get("like").getAsInt() > 0;
                if (like && !item.likedBy.contains(me.uid)) {
                    item.likedBy.add(me.uid);
                    item.nLike++;
                    me.nLiked++;
                } else if (!like && item.likedBy.remove(me.uid)) {
                    item.nLike--;
                    me.nLiked--;
                }
                return ok("");
            }
            case "save":
                item.nSave++;
                me.nSaved++;
                return ok("");
            case "share": {
                Base target = bases.get(str(body, "bid"));
                if (target == null) {
                    return refuse("410");
                }
                item.nShare++;
                if (target.id.equals(item.baseId)) {
                    // Shared out of its own base (a link, a message): only counted.
                    return ok("");
                }
                Item copy = new Item();
                copy.id = newId();
                copy.baseId = target.id;
                copy.ownerId = me.uid;
                copy.type = item.type;
                copy.file = item.file;
                copy.hash = item.hash;
                copy.thumb = item.thumb;
                copy.wh = item.wh;
                copy.length = item.length;
                copy.videoLength = item.videoLength;
                copy.desc = item.desc;
                copy.tsUpload = System.currentTimeMillis() / 1000;
                items.put(copy.id, copy);
                target.files.add(0, copy.id);
                return ok("");
            }
            case "report": {
                Map<String, Object> r = map("fid", item.id);
                r.put("issue", str(body, "issue"));
                r.put("by", me.uid);
                reports.add(r);
                return ok("");
            }
            case "update": {
                if (!me.uid.equals(item.ownerId)) {
                    return refuse("2");
                }
                JsonObject data = body.getAsJsonObject("data");
                item.name = data.has("name") ? str(data, "name") : item.name;
                item.desc = data.has("desc") ? str(data, "desc") : item.desc;
                return ok("");
            }
            case "delete": {
                Base b = bases.get(item.baseId);
                boolean admin = b != null && Integer.valueOf(2).equals(b.members.get(me.uid));
                if (!me.uid.equals(item.ownerId) && !admin) {
                    return refuse("401");
                }
                items.remove(item.id);
                if (b != null) {
                    b.files.remove(item.id);
                    String days = str(body.getAsJsonObject("data"), "timeToMute");
                    if (admin && !days.isEmpty() && Integer.parseInt(days) > 0) {
                        b.mutedUntil.put(item.ownerId, System.currentTimeMillis() + Integer.parseInt(days) * 86400000L);
                    }
                }
                return ok("");
            }
            default:
                return refuse("404");
        }
    }

    private Map<String, Object> showBase(Map<String, String> q, Account me) {
        Base b = null;
        if (q.containsKey("code")) {
            for (Base c : bases.values()) {
                if (c.code.equalsIgnoreCase(q.get("code"))) {
                    b = c;
                }
            }
            if (b == null) {
                return refuse("404");
            }
            return ok(map("info", baseJson(b, me)));
        }
        b = bases.get(q.get("id"));
        if (b == null) {
            return refuse("410");
        }
        b.visitors++;
        int page;
        int size;
        if ("0".equals(q.get("detail")) && q.containsKey("page")) {
            page = Integer.parseInt(q.get("page"));
            size = Integer.parseInt(q.getOrDefault("page_size", "10"));
        } else {
            page = q.containsKey("p") && !q.get("p").isEmpty() ? Integer.parseInt(q.get("p")) : 1;
            size = PAGE;
        }
        boolean resources = "0".equals(q.get("detail")) && q.containsKey("page");
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(b.files.size(), page * size); i++) {
            Item item = items.get(b.files.get(i));
            list.add(resources ? resourceJson(item, me) : itemJson(item, me));
        }
        Map<String, Object> d = map("list", list);
        d.put("info", resources ? detailJson(b, me) : baseJson(b, me));
        Map<String, Object> pageInfo = map("totalCount", b.files.size());
        pageInfo.put("page", page);
        pageInfo.put("page_size", size);
        d.put("pageInfo", pageInfo);
        d.put("next", page * size < b.files.size()
                ? "http://api.service.example/bases/show?id=" + b.id + "&detail=1&p=" + (page + 1) : "");
        return ok(d);
    }

    private String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        java.util.Random random = new java.util.Random();
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            boolean used = false;
            for (Base b : bases.values()) {
                used |= b.code.equals(sb.toString());
            }
            if (!used) {
                return sb.toString();
            }
        }
    }

    private int role(Base b, Account me) {
        return me == null ? -1 : b.members.getOrDefault(me.uid, 0);
    }

    private Map<String, Object> baseJson(Base b, Account me) {
        Account owner = accounts.get(b.ownerId);
        Map<String, Object> m = map("id", b.id);
        m.put("code", b.code);
        m.put("authUpload", b.authUpload);
        m.put("authPublic", b.authPublic);
        m.put("owner", owner.nickname);
        m.put("ownerId", b.ownerId);
        m.put("avatar", owner.avatar);
        m.put("nickName", owner.nickname);
        m.put("baseType", b.baseType);
        m.put("thumb", b.thumb);
        m.put("desc", b.desc);
        m.put("name", b.name);
        m.put("nUsers", b.members.size());
        m.put("nSaved", 0);
        m.put("nFiles", b.files.size());
        m.put("nVisitors", b.visitors);
        m.put("mode", b.authPublic ? 0 : 1);
        m.put("file_type", 0);
        m.put("needShare", b.needShare ? 1 : 0);
        m.put("authRole", role(b, me));
        m.put("star", server.configValue("star_bases").getAsJsonArray().contains(new JsonPrimitive(b.name)) ? 1 : 0);
        return m;
    }

    private Map<String, Object> detailJson(Base b, Account me) {
        Map<String, Object> m = baseJson(b, me);
        m.put("info", b.desc);
        return m;
    }

    private Map<String, Object> itemJson(Item item, Account me) {
        Account owner = accounts.get(item.ownerId);
        Map<String, Object> m = map("id", item.id);
        m.put("name", item.name);
        m.put("desc", item.desc);
        m.put("liked", me != null && item.likedBy.contains(me.uid));
        m.put("owner", owner == null ? "" : owner.nickname);
        m.put("avatar", owner == null ? "" : owner.avatar);
        m.put("thumb", item.thumb);
        m.put("file", item.file);
        m.put("hash", item.hash);
        m.put("type", item.type);
        m.put("wh", item.wh);
        m.put("length", item.length);
        m.put("video_length", item.videoLength);
        m.put("nLike", item.nLike);
        m.put("nSave", item.nSave);
        m.put("nShare", item.nShare);
        m.put("ownerId", item.ownerId);
        m.put("tsUpload", item.tsUpload);
        return m;
    }

    private Map<String, Object> resourceJson(Item item, Account me) {
        Map<String, Object> m = itemJson(item, me);
        m.put("uid", item.ownerId);
        m.put("nLiked", item.nLike);
        m.put("nSaved", item.nSave);
        return m;
    }

    private Map<String, Object> memberJson(Account a) {
        Map<String, Object> m = map("uid", a.uid);
        m.put("name", a.nickname);
        m.put("avatar", a.avatar);
        m.put("gender", a.gender);
        m.put("nSave", a.nSaved);
        return m;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
