// Replacement of PubNub's network for local runs and tests: the HTTP protocol of the com.pubnub 3.7.10 client, in memory on 127.0.0.1.
package replacement.pubnub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PubnubServer {

    private static class Msg {
        long tt;
        String channel;
        JsonElement body;
    }

    private static class Client {
        Set<String> channels = new LinkedHashSet<>(), groups = new LinkedHashSet<>(), present = new TreeSet<>();
        long seen;
        int seq;
        boolean polling;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Timer timer = new Timer(true);
    private long lastTT;
    private boolean refusing;
    private final List<Msg> log = new ArrayList<>(); // recent publishes and presence events, for subscribers
    private final Map<String, List<Msg>> history = new HashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Map<String, JsonElement>> states = new HashMap<>(); // channel -> uuid -> state

    private PubnubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pubnub-replacement");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sweep();
            }
        }, 10000, 10000);
    }

    public static PubnubServer start(int port) {
        try {
            return new PubnubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String origin() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        timer.cancel();
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).origin());
    }

    /** Test hook: while set, client publishes are answered 400, as when PubNub refuses one. */
    public synchronized void refusePublishes(boolean refuse) {
        refusing = refuse;
    }

    /** For tests: whether some client's poll already waits for what is published on the channel. */
    public synchronized boolean listening(String channel) {
        for (Client c : clients.values())
            if (c.polling && match(c, channel) != null) return true;
        return false;
    }

    /** Server-side publish (stored in history), as the backend sends block notices and call/wink messages. */
    public synchronized long publish(String channel, String json) {
        return add(channel, JsonParser.parseString(json), true);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String[] s = ex.getRequestURI().getRawPath().split("/", -1);
            for (int i = 0; i < s.length; i++) s[i] = dec(s[i]);
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
            body = route(s, q);
        } catch (InterruptedException e) {
            ex.close();
            return;
        } catch (RuntimeException e) {
            code = 400;
            JsonObject o = new JsonObject();
            o.addProperty("status", 400);
            o.addProperty("message", String.valueOf(e));
            o.addProperty("error", true);
            body = o.toString();
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=\"UTF-8\"");
        try (OutputStream os = ex.getResponseBody()) {
            ex.sendResponseHeaders(code, b.length);
            os.write(b);
        } catch (IOException e) {
            ex.close(); // the client reset an aborted long-poll
        }
    }

    private String route(String[] s, Map<String, String> q) throws InterruptedException {
        String uuid = q.getOrDefault("uuid", "");
        if (s[1].equals("time")) return "[" + current() + "]";
        // Only the channel and message segments of the publish path are read, so the publish key,
        // subscribe key and signature segments are ignored and any keys are accepted here, whereas
        // PubNub answers an invalid key with an error.
        if (s[1].equals("publish")) return publish(s[5], s[7], !"0".equals(q.get("store")));
        if (s[1].equals("v2") && s[2].equals("subscribe")) return subscribe(uuid, s[4], q);
        if (s[1].equals("v2") && s[2].equals("history")) return history(s[6], q);
        if (s[1].equals("v2") && s[2].equals("presence")) {
            if (s.length == 7) return hereNow(s[6], q.get("channel-group"));
            if (s[7].equals("leave")) return leave(uuid, s[6], q.get("channel-group"));
            if (s.length > 9 && s[9].equals("data")) return setState(s[6], s[8], q.get("state"));
            return envelope(getState(s[6], s[8]));
        }
        if (s[1].equals("v1") && s[2].equals("channel-registration")) {
            int i = List.of(s).indexOf("channel-group");
            if (i == s.length - 1) return listGroups();
            String g = s[i - 2].equals("namespace") ? s[i - 1] + ":" + s[i + 1] : s[i + 1];
            return group(g, s.length > i + 2 && s[i + 2].equals("remove"), q.get("add"), q.get("remove"));
        }
        throw new IllegalArgumentException("unknown path");
    }

    private synchronized long current() {
        lastTT = Math.max(lastTT, System.currentTimeMillis() * 10000);
        return lastTT;
    }

    private synchronized long add(String channel, JsonElement body, boolean store) {
        Msg m = new Msg();
        m.tt = lastTT = Math.max(lastTT + 1, System.currentTimeMillis() * 10000);
        m.channel = channel;
        m.body = body;
        long old = m.tt - 600 * 10000000L;
        log.removeIf(x -> x.tt < old);
        log.add(m);
        if (store) history.computeIfAbsent(channel, k -> new ArrayList<>()).add(m);
        notifyAll();
        return m.tt;
    }

    private synchronized String publish(String channel, String json, boolean store) {
        if (refusing) throw new IllegalStateException("publish refused");
        return "[1,\"Sent\",\"" + add(channel, JsonParser.parseString(json), store) + "\"]";
    }

    private synchronized String subscribe(String uuid, String chans, Map<String, String> q) throws InterruptedException {
        long tt = Long.parseLong(q.getOrDefault("tt", "0"));
        Client c = clients.computeIfAbsent(uuid, k -> new Client());
        c.channels = split(chans);
        c.groups = split(q.get("channel-group"));
        c.seen = System.currentTimeMillis();
        int seq = ++c.seq;
        c.polling = tt != 0;
        notifyAll(); // ends this client's abandoned poll
        if (q.containsKey("state"))
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(q.get("state")).getAsJsonObject().entrySet())
                states.computeIfAbsent(e.getKey(), k -> new HashMap<>()).put(uuid, e.getValue());
        presence(uuid, c, null);
        if (tt == 0) return "[[],\"" + current() + "\"]";
        long until = System.currentTimeMillis() + 280000;
        while (true) {
            JsonArray msgs = new JsonArray();
            List<String> matches = new ArrayList<>(), chs = new ArrayList<>();
            for (Msg m : log) {
                String match = m.tt > tt ? match(c, m.channel) : null;
                if (match == null) continue;
                msgs.add(m.body);
                matches.add(match);
                chs.add(m.channel);
            }
            long left = until - System.currentTimeMillis();
            if (msgs.size() > 0 && seq == c.seq)
                return "[" + msgs + ",\"" + current() + "\",\"" + String.join(",", matches) + "\",\"" + String.join(",", chs) + "\"]";
            if (seq != c.seq || left <= 0) return "[[],\"" + tt + "\"]";
            wait(left);
        }
    }

    private String match(Client c, String channel) {
        if (c.channels.contains(channel)) return channel;
        for (String g : c.groups) if (groups.getOrDefault(g, Set.of()).contains(channel)) return g;
        return null;
    }

    /** Brings the channels uuid is present in up to date with its subscription; gone = "timeout" drops them all. */
    private void presence(String uuid, Client c, String gone) {
        Set<String> cur = new TreeSet<>();
        if (gone == null) {
            cur.addAll(c.channels);
            for (String g : c.groups) cur.addAll(groups.getOrDefault(g, Set.of()));
            cur.removeIf(ch -> ch.endsWith("-pnpres"));
        }
        for (String ch : new ArrayList<>(c.present))
            if (!cur.contains(ch)) {
                c.present.remove(ch);
                event(ch, gone == null ? "leave" : gone, uuid);
            }
        for (String ch : cur) if (c.present.add(ch)) event(ch, "join", uuid);
    }

    private void event(String ch, String action, String uuid) {
        JsonObject e = new JsonObject();
        e.addProperty("action", action);
        e.addProperty("uuid", uuid);
        e.addProperty("timestamp", System.currentTimeMillis() / 1000);
        e.addProperty("occupancy", here(ch).size());
        JsonElement data = states.getOrDefault(ch, Map.of()).get(uuid);
        if (data != null && !action.equals("leave") && !action.equals("timeout")) e.add("data", data);
        add(ch + "-pnpres", e, false);
    }

    private List<String> here(String ch) {
        List<String> l = new ArrayList<>();
        clients.forEach((u, c) -> {
            if (c.present.contains(ch)) l.add(u);
        });
        return l;
    }

    private synchronized void sweep() {
        // Every client that has not subscribed for five minutes times out here, and any heartbeat
        // value the client sends is ignored, whereas PubNub uses that value as the presence
        // timeout.
        long old = System.currentTimeMillis() - 300000;
        for (Map.Entry<String, Client> e : new ArrayList<>(clients.entrySet()))
            if (e.getValue().seen < old) {
                presence(e.getKey(), e.getValue(), "timeout");
                clients.remove(e.getKey());
            }
    }

    private synchronized String leave(String uuid, String chans, String grps) {
        Client c = clients.get(uuid);
        if (c != null) {
            c.channels.removeAll(split(chans));
            c.groups.removeAll(split(grps));
            presence(uuid, c, null);
        }
        return "{\"status\":200,\"action\":\"leave\",\"message\":\"OK\",\"service\":\"Presence\"}";
    }

    private synchronized String hereNow(String ch, String group) {
        if (ch.equals(",") && group != null) {
            JsonObject chans = new JsonObject();
            int total = 0;
            for (String g : split(group))
                for (String m : groups.getOrDefault(g, Set.of())) {
                    List<String> u = here(m);
                    if (u.isEmpty() || chans.has(m)) continue;
                    JsonObject o = new JsonObject();
                    o.add("uuids", strings(u));
                    o.addProperty("occupancy", u.size());
                    chans.add(m, o);
                    total += u.size();
                }
            JsonObject p = new JsonObject();
            p.add("channels", chans);
            p.addProperty("total_channels", chans.size());
            p.addProperty("total_occupancy", total);
            return envelope(p);
        }
        List<String> u = here(ch);
        return "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\",\"uuids\":" + strings(u) + ",\"occupancy\":" + u.size() + "}";
    }

    private synchronized String setState(String ch, String uuid, String state) {
        states.computeIfAbsent(ch, k -> new HashMap<>()).put(uuid, JsonParser.parseString(state));
        event(ch, "state-change", uuid);
        return envelope(getState(ch, uuid));
    }

    private synchronized JsonElement getState(String ch, String uuid) {
        return states.getOrDefault(ch, Map.of()).getOrDefault(uuid, new JsonObject());
    }

    private String envelope(JsonElement payload) {
        return "{\"status\":200,\"message\":\"OK\",\"payload\":" + payload + ",\"service\":\"Presence\"}";
    }

    private synchronized String history(String ch, Map<String, String> q) {
        boolean reverse = "true".equals(q.get("reverse"));
        // Only reverse, start and count are read: an end parameter is ignored here, and count has
        // no upper limit, whereas PubNub's history also bounds the range by end and caps count at
        // 100.
        long start = Long.parseLong(q.getOrDefault("start", "-1"));
        int count = Integer.parseInt(q.getOrDefault("count", "100"));
        List<Msg> sel = new ArrayList<>();
        for (Msg m : history.getOrDefault(ch, List.of()))
            if (start < 0 || (reverse ? m.tt > start : m.tt < start)) sel.add(m);
        if (sel.size() > count) sel = reverse ? sel.subList(0, count) : sel.subList(sel.size() - count, sel.size());
        JsonArray msgs = new JsonArray();
        for (Msg m : sel) msgs.add(m.body);
        if (sel.isEmpty()) return "[[],0,0]";
        return "[" + msgs + "," + sel.get(0).tt + "," + sel.get(sel.size() - 1).tt + "]";
    }

    private synchronized String group(String g, boolean removeGroup, String add, String remove) {
        if (removeGroup) groups.remove(g);
        if (add != null) groups.computeIfAbsent(g, k -> new LinkedHashSet<>()).addAll(split(add));
        if (remove != null && groups.containsKey(g)) groups.get(g).removeAll(split(remove));
        clients.forEach((u, c) -> {
            if (c.groups.contains(g)) presence(u, c, null);
        });
        notifyAll();
        JsonObject p = new JsonObject();
        p.add("channels", strings(groups.getOrDefault(g, Set.of())));
        p.addProperty("group", g);
        return "{\"status\":200,\"message\":\"OK\",\"payload\":" + p + ",\"service\":\"channel-registry\",\"error\":false}";
    }

    private synchronized String listGroups() {
        JsonObject p = new JsonObject();
        p.add("groups", strings(groups.keySet()));
        return "{\"status\":200,\"message\":\"OK\",\"payload\":" + p + ",\"service\":\"channel-registry\",\"error\":false}";
    }

    private static JsonArray strings(Iterable<String> l) {
        JsonArray a = new JsonArray();
        for (String x : l) a.add(x);
        return a;
    }

    private static Set<String> split(String s) {
        Set<String> r = new LinkedHashSet<>();
        if (s != null) for (String x : s.split(",")) if (!x.isEmpty()) r.add(x);
        return r;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
