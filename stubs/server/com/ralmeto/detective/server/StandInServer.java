/*
 * Stand-in for the app's server, for the tests and the local start command. It answers
 * GET /index.php/Detective/Api/NAME?auth=VALUE, where VALUE is the UCenter authcode encoding of the
 * call's query string (key "YOUR_AUTH_KEY" or "AUTH_KEY_PLACEHOLDER"). State (users, question bank,
 * daily cases, submitted cases, comments, feedback) lives in memory, seeded from data.json next to
 * this class; every reply is the Gson JSON of the app's model classes, computed from that state and
 * the request.
 */
package com.ralmeto.detective.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralmeto.detective.model.Article;
import com.ralmeto.detective.model.Comment;
import com.ralmeto.detective.model.DayArticle;
import com.ralmeto.detective.model.DayArticleList;
import com.ralmeto.detective.model.JsonModel;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.model.Ranking;
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class StandInServer {

    private static final String PREFIX = "/index.php/Detective/Api/";
    private static final String[] KEYS = {"YOUR_AUTH_KEY", "AUTH_KEY_PLACEHOLDER"};
    private static final int PAGE_SIZE = 5;
    private static final Set<String> AUTH_CALLS = Set.of("login", "getUser", "sign", "addScore",
            "changeUserName", "getArticleData", "getDayArticle", "getDayArticleList", "getComment",
            "getSocialComment", "addComment", "addSocialComment", "setStartCount", "setStartDownCount",
            "getSocialList", "getMySocialList", "getManagerList", "setSocialStatus", "addSocial", "feedback");

    /** A comment on a daily case (social false, target = dayid) or a submitted case (target = socialid). */
    private static final class Note {
        int commentid;
        boolean social;
        String target;
        String userid;
        int parent;      // 0 = top-level, else the top-level commentid it replies under
        long time;
        String content;
        String reply;    // name replied to, "" when none
        int start;
        int startdown;
    }

    /** The shape of data.json. */
    private static final class Seed {
        List<Login.Data> users;
        List<Article.ArticleItem> questions;
        List<DayArticle.Data> days;
        List<Social.SocialItem> socials;
        List<Note> comments;
    }

    public final List<Login.Data> users;
    public final List<Article.ArticleItem> questions;
    public final List<DayArticle.Data> days;
    public final List<Social.SocialItem> socials;
    public final List<String> feedback = new ArrayList<>();
    private final List<Note> comments;
    private final Map<String, LocalDate> signedOn = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;

    private StandInServer(Seed seed, int port) throws IOException {
        users = new ArrayList<>(seed.users);
        questions = new ArrayList<>(seed.questions);
        days = new ArrayList<>(seed.days);
        socials = new ArrayList<>(seed.socials);
        comments = new ArrayList<>(seed.comments);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Listens on 127.0.0.1 (port 0 = any free port), state seeded from data.json. */
    public static StandInServer start(int port) throws IOException {
        Seed seed;
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("data.json not found next to StandInServer");
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        StandInServer server = new StandInServer(seed, port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String name = "";
            for (String segment : path.split("/")) if (!segment.isEmpty()) name = segment;
            if (!path.startsWith(PREFIX)) {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            } else if (name.equals("privacy") || name.equals("service")) {
                send(ex, 200, "text/html; charset=utf-8", page(name));
            } else if (name.equals("getRanking")) {
                sendJson(ex, ranking());
            } else if (!AUTH_CALLS.contains(name)) {
                send(ex, 404, "text/plain; charset=utf-8", "unknown call " + name);
            } else {
                Map<String, String> q = decodeAuth(ex.getRequestURI().getRawQuery());
                sendJson(ex, q == null ? result(new JsonModel(), 0, "auth无效") : call(name, q));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void sendJson(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String name) {
        boolean privacy = name.equals("privacy");
        String title = privacy ? "隐私政策" : "用户协议";
        String text = privacy ? "本应用只保存你的昵称、学分和你发表的内容，不会收集其他个人信息。"
                : "使用本应用即表示你同意文明发言，不发布与推理无关或违法的内容。";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    /** Decodes the auth parameter of a raw query; null when missing or not valid under either key. */
    static Map<String, String> decodeAuth(String rawQuery) {
        if (rawQuery == null) return null;
        String auth = null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("auth=")) auth = urlDecode(pair.substring(5)).replace(' ', '+');
        }
        if (auth == null || auth.length() <= 4) return null;
        String keyc = auth.substring(0, 4);
        String body = auth.substring(4);
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(body + "===".substring(0, (4 - body.length() % 4) % 4));
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (String key : KEYS) {
            String plain = new String(UCenterUtils.crypt(bytes, UCenterUtils.cryptKey(key, keyc)), StandardCharsets.UTF_8);
            if (plain.length() < 26) continue;
            String keyb = UCenterUtils.md5(UCenterUtils.md5(key).substring(16, 32));
            String query = plain.substring(26);
            if (!unexpired(plain.substring(0, 10))
                    || !plain.substring(10, 26).equals(UCenterUtils.md5(query + keyb).substring(0, 16))) continue;
            Map<String, String> params = new HashMap<>();
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                if (eq < 0) params.put(pair, "");
                else params.put(pair.substring(0, eq), urlDecode(pair.substring(eq + 1)));
            }
            return params;
        }
        return null;
    }

    private static boolean unexpired(String expiry) {
        try {
            long t = Long.parseLong(expiry);
            return t == 0 || t > now();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- calls ----

    private Object call(String name, Map<String, String> q) {
        String userid = q.getOrDefault("userid", "");
        switch (name) {
            case "login": {
                String username = q.getOrDefault("username", "").trim();
                if (username.isEmpty()) return login(0, "昵称不能为空", null);
                Login.Data user = users.stream().filter(u -> username.equals(u.username)).findFirst().orElse(null);
                if (user == null) {
                    user = new Login.Data();
                    user.userid = String.valueOf(users.stream().mapToInt(u -> Integer.parseInt(u.userid)).max().orElse(0) + 1);
                    user.username = username;
                    user.thumb = "";
                    users.add(user);
                }
                return login(1, "登录成功", user);
            }
            case "getUser":
                return user(userid) == null ? login(0, "用户不存在", null) : login(1, "获取成功", user(userid));
            case "sign": {
                Login.Data user = user(userid);
                if (user == null) return login(0, "用户不存在", null);
                if (LocalDate.now().equals(signedOn.get(userid))) return login(0, "今日已签到", user);
                signedOn.put(userid, LocalDate.now());
                user.score += num(q.get("addscore"));
                return login(1, "签到成功", user);
            }
            case "addScore": {
                Login.Data user = user(userid);
                if (user == null) return login(0, "用户不存在", null);
                user.score += num(q.get("score"));
                return login(1, "学分已更新", user);
            }
            case "changeUserName": {
                Login.Data user = user(userid);
                String username = q.getOrDefault("username", "").trim();
                if (user == null) return login(0, "用户不存在", null);
                if (username.isEmpty()) return login(0, "昵称不能为空", user);
                user.username = username;
                return login(1, "修改成功", user);
            }
            case "getArticleData": {
                List<Article.ArticleItem> bank = new ArrayList<>(questions);
                Collections.shuffle(bank);
                Article reply = new Article();
                reply.data = new Article.Data();
                reply.data.totalPage = 1;
                reply.data.list = new ArrayList<>(bank.subList(0, Math.max(0, Math.min(num(q.getOrDefault("maxpage", "10")), bank.size()))));
                return result(reply, 1, "获取成功");
            }
            case "getDayArticle": {
                DayArticle reply = new DayArticle();
                reply.data = newestFirst(days, d -> d.createtime).stream().findFirst().orElse(null);
                if (reply.data == null) return result(reply, 0, "暂无案件");
                reply.data.count = notesOn(false, reply.data.dayid).size();
                return result(reply, 1, "获取成功");
            }
            case "getDayArticleList": {
                List<DayArticle.Data> all = newestFirst(days, d -> d.createtime);
                all.forEach(d -> d.count = notesOn(false, d.dayid).size());
                DayArticleList reply = new DayArticleList();
                reply.data = new DayArticleList.Data();
                reply.data.dayList = pageOf(all, q);
                reply.data.totalPage = pages(all.size());
                return result(reply, 1, "获取成功");
            }
            case "getComment":
                return comments(false, q.getOrDefault("dayid", ""), q);
            case "getSocialComment":
                return comments(true, q.getOrDefault("socialid", ""), q);
            case "addComment":
                return addComment(false, q.getOrDefault("dayarticleid", ""), q);
            case "addSocialComment":
                return addComment(true, q.getOrDefault("socialid", ""), q);
            case "setStartCount":
            case "setStartDownCount": {
                int id = num(q.get("commentid"));
                Note note = comments.stream().filter(n -> n.commentid == id).findFirst().orElse(null);
                if (note == null) return result(new JsonModel(), 0, "评论不存在");
                if (name.equals("setStartCount")) note.start++; else note.startdown++;
                return result(new JsonModel(), 1, "操作成功");
            }
            case "getSocialList":
                return socialPage(socials.stream().filter(s -> s.status == 1).collect(Collectors.toList()), q);
            case "getMySocialList":
                return socialPage(socials.stream().filter(s -> String.valueOf(s.userid).equals(userid)).collect(Collectors.toList()), q);
            case "getManagerList":
                return socialPage(socials, q);
            case "setSocialStatus": {
                Social.SocialItem item = social(q.getOrDefault("socialid", ""));
                if (item == null) return result(new JsonModel(), 0, "案件不存在");
                item.status = num(q.get("status"));
                return result(new JsonModel(), 1, "操作成功");
            }
            case "addSocial": {
                String title = q.getOrDefault("title", "").trim();
                String content = q.getOrDefault("content", "").trim();
                String analysis = q.getOrDefault("analysis", "").trim();
                if (user(userid) == null) return result(new JsonModel(), 0, "用户不存在");
                if (title.isEmpty() || content.isEmpty() || analysis.isEmpty()) return result(new JsonModel(), 0, "内容不能为空");
                Social.SocialItem item = new Social.SocialItem();
                item.socialid = socials.stream().mapToInt(s -> s.socialid).max().orElse(0) + 1;
                item.userid = Integer.parseInt(userid);
                item.title = title;
                item.content = content;
                item.analysis = analysis;
                item.createtime = now();
                item.img = "";
                item.status = 0;
                socials.add(item);
                return result(new JsonModel(), 1, "提交成功，等待审核");
            }
            case "feedback": {
                String content = q.getOrDefault("content", "").trim();
                if (content.isEmpty()) return result(new JsonModel(), 0, "反馈内容不能为空");
                feedback.add(content);
                return result(new JsonModel(), 1, "反馈成功");
            }
            default:
                throw new IllegalStateException(name);
        }
    }

    private Ranking ranking() {
        Ranking reply = new Ranking();
        reply.data = new ArrayList<>(users);
        reply.data.sort(Comparator.comparingInt((Login.Data u) -> u.score).reversed()
                .thenComparingInt(u -> Integer.parseInt(u.userid)));
        return result(reply, 1, "获取成功");
    }

    private Comment comments(boolean social, String target, Map<String, String> q) {
        Comment reply = new Comment();
        reply.data = new Comment.Data();
        reply.data.commentList = new ArrayList<>();
        if (!targetExists(social, target)) return result(reply, 0, social ? "案件不存在" : "期数不存在");
        List<Note> all = notesOn(social, target);
        List<Note> top = newestFirst(all.stream().filter(n -> n.parent == 0).collect(Collectors.toList()), n -> n.time);
        reply.data.count = all.size();
        reply.data.totalPage = pages(top.size());
        for (Note n : pageOf(top, q)) {
            Comment.CommentItem item = item(n);
            all.stream().filter(c -> c.parent == n.commentid)
                    .sorted(Comparator.comparingLong((Note c) -> c.time).thenComparingInt(c -> c.commentid))
                    .forEach(c -> item.chiidcom.add(item(c)));
            reply.data.commentList.add(item);
        }
        return result(reply, 1, "获取成功");
    }

    private JsonModel addComment(boolean social, String target, Map<String, String> q) {
        String userid = q.getOrDefault("userid", "");
        String content = q.getOrDefault("content", "").trim();
        int parent = num(q.get("pcommentid"));
        if (user(userid) == null) return result(new JsonModel(), 0, "用户不存在");
        if (content.isEmpty()) return result(new JsonModel(), 0, "内容不为空");
        if (!targetExists(social, target)) return result(new JsonModel(), 0, social ? "案件不存在" : "期数不存在");
        if (parent != 0 && notesOn(social, target).stream().noneMatch(n -> n.commentid == parent && n.parent == 0)) {
            return result(new JsonModel(), 0, "评论不存在");
        }
        Note note = new Note();
        note.commentid = comments.stream().mapToInt(n -> n.commentid).max().orElse(0) + 1;
        note.social = social;
        note.target = target;
        note.userid = userid;
        note.parent = parent;
        note.time = now();
        note.content = content;
        note.reply = parent == 0 ? "" : q.getOrDefault("reply", "").trim();
        comments.add(note);
        return result(new JsonModel(), 1, "评论成功");
    }

    private Social socialPage(List<Social.SocialItem> list, Map<String, String> q) {
        List<Social.SocialItem> all = newestFirst(list, s -> s.createtime);
        for (Social.SocialItem s : all) {
            Login.Data author = user(String.valueOf(s.userid));
            s.username = author == null ? "" : author.username;
            s.thumb = author == null ? "" : author.thumb;
            s.count = notesOn(true, String.valueOf(s.socialid)).size();
        }
        Social reply = new Social();
        reply.data = new Social.Data();
        reply.data.socialList = pageOf(all, q);
        reply.data.totalPage = pages(all.size());
        return result(reply, 1, "获取成功");
    }

    // ---- helpers ----

    private Comment.CommentItem item(Note n) {
        Login.Data author = user(n.userid);
        Comment.CommentItem item = new Comment.CommentItem();
        item.commentid = n.commentid;
        item.username = author == null ? "" : author.username;
        item.thumb = author == null ? "" : author.thumb;
        item.content = n.content;
        item.time = n.time;
        item.reply = n.reply == null ? "" : n.reply;
        item.start = n.start;
        item.startdown = n.startdown;
        item.dayarticleid = n.target;
        item.chiidcom = new ArrayList<>();
        return item;
    }

    private List<Note> notesOn(boolean social, String target) {
        return comments.stream().filter(n -> n.social == social && n.target.equals(target)).collect(Collectors.toList());
    }

    private boolean targetExists(boolean social, String target) {
        return social ? social(target) != null : days.stream().anyMatch(d -> d.dayid.equals(target));
    }

    private Login.Data user(String userid) {
        return users.stream().filter(u -> u.userid.equals(userid)).findFirst().orElse(null);
    }

    private Social.SocialItem social(String socialid) {
        return socials.stream().filter(s -> String.valueOf(s.socialid).equals(socialid)).findFirst().orElse(null);
    }

    /** A sorted copy, newest first; ties keep their later-added item first. */
    private static <T> List<T> newestFirst(List<T> list, java.util.function.ToLongFunction<T> time) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        copy.sort(Comparator.comparingLong(time).reversed());
        return copy;
    }

    /** The requested page (1-based, "page" parameter, default 1) of PAGE_SIZE items. */
    private static <T> List<T> pageOf(List<T> all, Map<String, String> q) {
        int page = Math.max(1, num(q.getOrDefault("page", "1")));
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    /** ceil(n / PAGE_SIZE): 0 when there is nothing. */
    private static int pages(int n) {
        return (n + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(Objects.toString(s, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Login login(int status, String msg, Login.Data user) {
        Login reply = new Login();
        reply.data = user;
        return result(reply, status, msg);
    }

    private static <T extends JsonModel> T result(T reply, int status, String msg) {
        reply.status = status;
        reply.msg = msg;
        return reply;
    }
}
