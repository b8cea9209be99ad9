// Stand-in for the game's own server (not the real one): answers every path the client calls,
// from state kept in memory, computed from the requests it has had.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int DAILY_CLAIMS = 10;
    private static final int MIN_WITHDRAWAL = 100;
    private static final long REWARD_DURATION = 86_400_000L;

    // The server's own config tables.
    private record Mission(String key, String name, int stage, int ti, int value, int perDay, boolean multiple) { }
    private record RankTask(String key, int type, int rankId, int[] tierAmounts) { }
    private record Product(int id, String name, int amount, int price) { }

    private static final List<Mission> MISSIONS = List.of(
            new Mission("daily_login", "每日登录", 1, 1, 10, 1, false),
            new Mission("watch_video", "观看视频", 1, 2, 20, 3, true),
            new Mission("pass_level", "通过关卡", 2, 3, 30, 5, false));
    private static final List<RankTask> RANK_TASKS = List.of(
            new RankTask("level_history", 1, 101, new int[] {100, 50, 20}),
            new RankTask("daily_score", 2, 102, new int[] {30}));
    private static final List<Product> PRODUCTS = List.of(
            new Product(1, "小礼包", 60, 6), new Product(2, "大礼包", 300, 30));
    private static final List<Map<String, Object>> AD_NETWORKS = List.of(
            m("id", 1, "name", "pangle"), m("id", 2, "name", "gdt"));

    /** An error answer: HTTP 200 with a negative code (unknown path: 404). */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private record Envelope(String placement, int amount, int count, long totalNo, Long doublingId) { }
    /** A doubling id's target: a claimed envelope, or else a mission's value. Removed once used. */
    private record Doubling(User user, Envelope envelope, int value) { }
    private record Reward(long id, int rankId, int amount, String desc) { }
    private record Score(long score, long seq) { }

    private static final class User {
        final int id;
        final long installTime;
        int balance;
        int parentId;
        long totalClaims;
        Map<String, Object> wx;
        Object gameData;
        final Map<String, Envelope> unopened = new HashMap<>();
        final List<Map<String, Object>> withdrawals = new ArrayList<>();
        final List<Map<String, Object>> coins = new ArrayList<>();
        final List<Map<String, Object>> completions = new ArrayList<>();
        final List<Reward> rewards = new ArrayList<>();
        final Set<Long> received = new HashSet<>();
        final Map<String, Integer> daily = new HashMap<>();

        User(int id, long installTime) {
            this.id = id;
            this.installTime = installTime;
        }

        String nick() {
            return "玩家" + id;
        }

        int countToday(String what) {
            return daily.getOrDefault(what + "|" + today(), 0);
        }

        void bump(String what) {
            daily.merge(what + "|" + today(), 1, Integer::sum);
        }
    }

    private final Object lock = new Object();
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean available = true;

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> byDevice = new HashMap<>();
    private final Map<String, Long> activations = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<Long, Doubling> doublings = new HashMap<>();
    private final Map<String, Map<Integer, Score>> boards = new HashMap<>();
    private final Map<String, Product> orders = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private Map<String, Object> configParams = new LinkedHashMap<>();
    private long nextId = 1;

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static GameServer start() {
        try {
            GameServer gs = new GameServer();
            gs.server.start();
            return gs;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start game server", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setConfigParams(Map<String, Object> params) {
        synchronized (lock) {
            configParams = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
        }
    }

    public List<Map<String, Object>> events() {
        synchronized (lock) {
            List<Map<String, Object>> copy = new ArrayList<>();
            events.forEach(e -> copy.add(new LinkedHashMap<>(e)));
            return copy;
        }
    }

    public void markPaid(String orderNo) {
        synchronized (lock) {
            if (!orders.containsKey(orderNo)) {
                throw new IllegalArgumentException("no such order: " + orderNo);
            }
            paid.add(orderNo);
        }
    }

    public void setAvailable(boolean up) {
        available = up;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (!available) {
                send(ex, 503, "text/plain; charset=utf-8", "service unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/v1/share/image.png") || (path.startsWith("/v1/head/") && path.endsWith(".png"))) {
                send(ex, 200, "image/png", png());
                return;
            }
            Map<String, Object> body = parseBody(raw);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            int status = 200;
            String json;
            synchronized (lock) {
                try {
                    json = GSON.toJson(m("code", 0, "status", "success", "message", "",
                            "data", route(path, body, query, host == null ? "127.0.0.1:" + port() : host)));
                } catch (Fail f) {
                    status = f.code == -404 ? 404 : 200;
                    json = GSON.toJson(m("code", f.code, "status", "failure", "message", f.getMessage(), "data", null));
                }
            }
            send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseBody(byte[] raw) {
        try {
            Object o = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), Object.class);
            return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                String v = eq < 0 ? "" : part.substring(eq + 1);
                q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xD9, 0x3A, 0x2B));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- routing (called under lock) ----

    private Object route(String path, Map<String, Object> b, Map<String, String> q, String host) {
        return switch (path) {
            case "/v1/heartbeat" -> heartbeat(b);
            case "/v1/report" -> {
                events.add(b);
                if ("Activation".equals(b.get("event"))) {
                    activations.putIfAbsent(str(b.get("deviceId")), (long) num(b.get("timestamp"), 0));
                }
                yield null;
            }
            case "/v1/user/login" -> login(b);
            case "/v1/user/wx/login" -> wxLogin(user(b, q, false), str(b.get("code")), host);
            case "/v1/user/invite" -> invite(user(b, q, false), (int) num(b.get("parentId"), 0));
            case "/v1/user/parent" -> {
                User u = user(b, q, false);
                require(u.parentId != 0, -18, "no parent");
                yield profile(byId(u.parentId));
            }
            case "/v1/user/data/save" -> {
                user(b, q, false).gameData = b.get("gameData");
                yield null;
            }
            case "/v1/user/data/get" -> m("gameData", user(b, q, false).gameData);
            case "/v1/re/claim" -> claim(user(b, q, false), b);
            case "/v1/re/open" -> open(user(b, q, false), str(b.get("placement")));
            case "/v1/re/double" -> doubleUp(user(b, q, false), num(b.get("doublingId"), -1));
            case "/v1/re/reward" -> reward(user(b, q, false), num(b.get("rewardId"), -1));
            case "/v1/re/withdrawal/info" -> m("balance", user(b, q, false).balance, "minWithdrawalAmount", MIN_WITHDRAWAL,
                    "withdrawalInfos", List.of(m("amount", 100), m("amount", 500), m("amount", 1000)));
            case "/v1/re/withdrawal/apply" -> withdraw(user(b, q, false), (int) num(b.get("amount"), 0), str(b.get("account")));
            case "/v1/re/withdrawal/records" -> page(user(b, q, false).withdrawals, num(b.get("page"), 1), num(b.get("size"), 20));
            case "/v1/re/coin/records" -> {
                User target = byId(num(b.get("userId"), 0));
                yield page((target != null ? target : user(b, q, false)).coins, num(b.get("pageNo"), 1), num(b.get("pageSize"), 20));
            }
            case "/v1/task/report" -> missionReport(user(b, q, false), (int) num(b.get("stage"), -1), (int) num(b.get("ti"), -1));
            case "/v1/task/complete" -> user(b, q, false).completions;
            case "/v2/rank/score" -> submitScore(user(b, q, true), b, q);
            case "/v2/rank/ranking" -> {
                User u = user(b, q, true);
                RankTask t = rankTask(num(q.get("ri"), 0), q.get("rk"));
                List<Map.Entry<Integer, Score>> sorted = sorted(boardKey(t, q.get("date")));
                int pos = position(sorted, u.id);
                yield m("ranking", pos, "score", pos == 0 ? 0 : sorted.get(pos - 1).getValue().score());
            }
            case "/v2/rank/list" -> rankList(rankTask(num(q.get("ri"), 0), q.get("rk")), q.get("date"));
            case "/v1/item/list" -> {
                List<Map<String, Object>> list = new ArrayList<>();
                PRODUCTS.forEach(p -> list.add(m("id", p.id(), "name", p.name(), "amount", p.amount(), "price", p.price())));
                yield m("products", list);
            }
            case "/b" -> createOrder(num(b.get("productId"), -1));
            case "/b/check" -> m("status", orderStatus(q.get("orderNo")), "orderNo", q.get("orderNo"),
                    "amount", orders.get(q.get("orderNo")).amount());
            case "/b/wx/check" -> orderStatus(q.get("id"));
            default -> throw new Fail(-404, "unknown path " + path);
        };
    }

    // ---- core and account ----

    private Object heartbeat(Map<String, Object> b) {
        long now = System.currentTimeMillis();
        // The device's activation is the time of its Activation event; 0 until that arrives.
        long activation = activations.getOrDefault(str(b.get("deviceId")), 0L);
        return m("adNetworks", AD_NETWORKS, "params", configParams, "switches", m("event", "on"),
                "heartbeatInterval", 60, "debugMode", true, "settings", m(),
                "activationTime", activation, "serverTime", now);
    }

    private Object login(Map<String, Object> b) {
        User u = byDevice.computeIfAbsent(str(b.get("deviceId")), device -> {
            User created = new User(users.size() + 1, System.currentTimeMillis());
            users.add(created);
            return created;
        });
        grantRankRewards(u);
        Map<String, Object> d = m("userId", u.id, "nickName", u.nick(), "version", u.balance,
                "installTime", u.installTime, "syncTime", 30, "sessionStartTime", System.currentTimeMillis(),
                "achievements", List.of());
        if (u.wx != null) {
            d.put("userInfo", u.wx);
        }
        u.rewards.stream().filter(r -> !u.received.contains(r.id())).findFirst().ifPresent(r -> d.put("unclaimedData",
                m("rewardId", r.id(), "amount", r.amount(), "desc", r.desc(), "duration", REWARD_DURATION)));
        Map<String, Object> tasks = new LinkedHashMap<>();
        List<Map<String, Object>> missions = new ArrayList<>();
        for (Mission ms : MISSIONS) {
            tasks.put(ms.key(), m("stage", ms.stage(), "ti", ms.ti()));
            missions.add(m("missionKey", ms.key(), "name", ms.name(), "value", ms.value(),
                    "count", ms.perDay() - u.countToday("mission:" + ms.key()), "multiple", ms.multiple()));
        }
        List<Map<String, Object>> localTasks = new ArrayList<>();
        for (RankTask t : RANK_TASKS) {
            List<Map<String, Object>> tiers = new ArrayList<>();
            for (int i = 0; i < t.tierAmounts().length; i++) {
                tiers.add(m("rank", i + 1, "amount", t.tierAmounts()[i]));
            }
            localTasks.add(m("rankingKey", t.key(), "type", t.type(), "rankId", t.rankId(), "rewardInfoList", tiers));
        }
        d.put("config", m("configGroup", 1, "parentUserId", u.parentId, "rewardUserId", u.id,
                "extraParams", m("inner.claim", "opened"),
                "redEnvelopeConfig", m("switch", 1, "allowRedScene", true, "forceFirst", true, "P1", 85, "P2", 15, "P3", 5),
                "signinConfig", m(), "localTasks", localTasks,
                "redEnvelopeBuffs", List.of(m("id", 1, "name", "新手加成", "rate", 1.5)),
                "missionState", m("tasks", tasks, "missions", missions)));
        return d;
    }

    private Object wxLogin(User u, String code, String host) {
        require(!code.isEmpty(), -12, "invalid code");
        u.wx = m("userId", u.id, "nickName", "微信用户" + code, "sex", 1, "headUrl", "http://" + host + "/v1/head/" + code + ".png");
        return u.wx;
    }

    private Object invite(User u, int parentId) {
        User parent = byId(parentId);
        require(parent != null, -17, "parent not found");
        require(u.parentId == 0, -16, "already invited");
        require(parentId < u.id, -15, "invalid parent");
        u.parentId = parentId;
        return profile(parent);
    }

    private static Map<String, Object> profile(User u) {
        return u.wx != null ? u.wx : m("userId", u.id, "nickName", u.nick(), "sex", 0, "headUrl", "");
    }

    // ---- red envelopes ----

    private Object claim(User u, Map<String, Object> b) {
        String placement = str(b.get("placement"));
        Envelope e = u.unopened.get(placement);
        if (e == null) {
            require(u.countToday("claim") < DAILY_CLAIMS, -3, "no claims left today");
            u.bump("claim");
            int count = (int) Math.max(1, num(b.get("envelopeId"), 1));
            e = new Envelope(placement, 10 + (int) num(b.get("level"), 0), count, ++u.totalClaims, count > 1 ? nextId++ : null);
            if (e.doublingId() != null) {
                doublings.put(e.doublingId(), new Doubling(u, e, 0));
            }
            u.unopened.put(placement, e);
        }
        Map<String, Object> d = m("unopened", true, "amount", e.amount(), "envelopeCount", e.count());
        if (e.doublingId() != null) {
            d.put("doublingId", e.doublingId());
        }
        d.put("totalNo", e.totalNo());
        d.put("todayRemaining", DAILY_CLAIMS - u.countToday("claim"));
        d.put("balance", u.balance);
        return d;
    }

    private Object open(User u, String placement) {
        Envelope e = u.unopened.remove(placement);
        require(e != null, -5, "already opened");
        credit(u, e.amount(), "open");
        return m("amount", e.amount(), "balance", u.balance, "coupon", m());
    }

    private Object doubleUp(User u, long id) {
        Doubling d = doublings.get(id);
        require(d != null && d.user() == u, -4, "no doubling");
        doublings.remove(id);
        int added = d.value();
        if (d.envelope() != null) {
            u.unopened.remove(d.envelope().placement(), d.envelope());
            added = d.envelope().amount() * d.envelope().count();
        }
        credit(u, added, "double");
        return m("amount", added, "balance", u.balance, "coupon", m());
    }

    private Object reward(User u, long rewardId) {
        for (Reward r : u.rewards) {
            if (r.id() == rewardId && u.received.add(rewardId)) {
                credit(u, r.amount(), "reward");
                return m("amount", r.amount(), "balance", u.balance);
            }
        }
        throw new Fail(-6, "no reward");
    }

    private Object withdraw(User u, int amount, String account) {
        require(amount >= MIN_WITHDRAWAL, -7, "below minimum");
        require(amount <= u.balance, -8, "insufficient balance");
        credit(u, -amount, "withdrawal");
        u.withdrawals.add(m("id", nextId++, "amount", amount, "account", account, "status", 0, "time", System.currentTimeMillis()));
        return m("status", 0);
    }

    private static void credit(User u, int amount, String desc) {
        u.balance += amount;
        u.coins.add(m("amount", amount, "balance", u.balance, "desc", desc, "time", System.currentTimeMillis()));
    }

    /** One 1-based page of the list, newest first. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> records, long page, long size) {
        List<Map<String, Object>> newest = new ArrayList<>(records);
        Collections.reverse(newest);
        long from = Math.max(0, (Math.max(1, page) - 1) * Math.max(0, size));
        long to = Math.min(newest.size(), from + Math.max(0, size));
        return from >= to ? new ArrayList<>() : new ArrayList<>(newest.subList((int) from, (int) to));
    }

    // ---- missions ----

    private Object missionReport(User u, int stage, int ti) {
        Mission ms = MISSIONS.stream().filter(c -> c.stage() == stage && c.ti() == ti).findFirst()
                .orElseThrow(() -> new Fail(-2, "unknown task"));
        if (u.countToday("mission:" + ms.key()) >= ms.perDay()) {
            return m("message", "今日任务次数已用完");
        }
        u.bump("mission:" + ms.key());
        credit(u, ms.value(), "mission");
        u.completions.add(m("missionKey", ms.key(), "stage", ms.stage(), "ti", ms.ti(), "value", ms.value(),
                "time", System.currentTimeMillis()));
        long multipleId = -1;
        if (ms.multiple()) {
            multipleId = nextId++;
            doublings.put(multipleId, new Doubling(u, null, ms.value()));
        }
        return m("message", "", "value", ms.value(), "version", u.balance, "multipleId", (int) multipleId);
    }

    // ---- rankings ----

    private static RankTask rankTask(long rankId, String key) {
        for (RankTask t : RANK_TASKS) {
            if (t.rankId() == rankId || (rankId <= 0 && t.key().equals(key))) {
                return t;
            }
        }
        throw new Fail(-20, "unknown ranking");
    }

    /** History lists are one board; daily lists have one board per date (default today). */
    private static String boardKey(RankTask t, String date) {
        return t.rankId() + "|" + (t.type() == 1 ? "" : (date == null || date.isEmpty() ? today() : date));
    }

    private List<Map.Entry<Integer, Score>> sorted(String boardKey) {
        List<Map.Entry<Integer, Score>> list = new ArrayList<>(boards.getOrDefault(boardKey, Map.of()).entrySet());
        list.sort((x, y) -> x.getValue().score() != y.getValue().score()
                ? Long.compare(y.getValue().score(), x.getValue().score())
                : Long.compare(x.getValue().seq(), y.getValue().seq()));
        return list;
    }

    private static int position(List<Map.Entry<Integer, Score>> sorted, int userId) {
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getKey() == userId) {
                return i + 1;
            }
        }
        return 0;
    }

    private Object submitScore(User u, Map<String, Object> b, Map<String, String> q) {
        RankTask t = rankTask(num(b.get("rankId"), 0), str(b.get("rankingKey")));
        long score = num(b.get("score"), num(q.get("score"), 0));
        String key = boardKey(t, null);
        Map<Integer, Score> board = boards.computeIfAbsent(key, k -> new HashMap<>());
        Score best = board.get(u.id);
        if (best == null || score > best.score()) {
            board.put(u.id, new Score(score, nextId++));
        }
        return m("ranking", position(sorted(key), u.id));
    }

    private Object rankList(RankTask t, String date) {
        List<Map<String, Object>> list = new ArrayList<>();
        int pos = 0;
        for (Map.Entry<Integer, Score> e : sorted(boardKey(t, date))) {
            User u = byId(e.getKey());
            Map<String, Object> row = m("userId", u.id, "nickname", u.nick(), "headImg", "",
                    "score", e.getValue().score(), "ranking", ++pos);
            if (u.wx != null) {
                row.put("weNickname", u.wx.get("nickName"));
                row.put("weHeadimgurl", u.wx.get("headUrl"));
            }
            list.add(row);
        }
        return m("rankList", list);
    }

    /** A history-list position within the reward tiers earns one reward per rankId. */
    private void grantRankRewards(User u) {
        for (RankTask t : RANK_TASKS) {
            if (t.type() != 1 || u.rewards.stream().anyMatch(r -> r.rankId() == t.rankId())) {
                continue;
            }
            int pos = position(sorted(boardKey(t, null)), u.id);
            if (pos > 0 && pos <= t.tierAmounts().length) {
                u.rewards.add(new Reward(nextId++, t.rankId(), t.tierAmounts()[pos - 1], t.key() + " 第" + pos + "名奖励"));
            }
        }
    }

    // ---- payment ----

    private Object createOrder(long productId) {
        for (Product p : PRODUCTS) {
            if (p.id() == productId) {
                String orderNo = "M" + nextId++;
                orders.put(orderNo, p);
                return m("resultCode", "A001", "mhtOrderNo", orderNo, "orderNo", orderNo,
                        "signUrl", "weixin://wxpay/bizpayurl?pr=" + orderNo);
            }
        }
        throw new Fail(-9, "no such product");
    }

    private int orderStatus(String orderNo) {
        require(orderNo != null && orders.containsKey(orderNo), -10, "no such order");
        return paid.contains(orderNo) ? 1 : 0;
    }

    // ---- helpers ----

    /** The user named by body uid, then query uid, then (rankings) userId; else -1. */
    private User user(Map<String, Object> b, Map<String, String> q, boolean ranking) {
        long id = num(b.get("uid"), 0);
        if (id <= 0) {
            id = num(q.get("uid"), 0);
        }
        if (id <= 0 && ranking) {
            id = num(b.get("userId"), num(q.get("userId"), 0));
        }
        User u = byId(id);
        require(u != null, -1, "user not found");
        return u;
    }

    private User byId(long id) {
        return id >= 1 && id <= users.size() ? users.get((int) id - 1) : null;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Gson reads JSON numbers as Double; strings may carry numbers too. */
    private static long num(Object o, long def) {
        if (o instanceof Number n) {
            return n.longValue();
        }
        if (o instanceof String s) {
            try {
                double d = Double.parseDouble(s.trim());
                return Double.isFinite(d) ? (long) d : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    private static void require(boolean ok, int code, String message) {
        if (!ok) {
            throw new Fail(code, message);
        }
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }
}
